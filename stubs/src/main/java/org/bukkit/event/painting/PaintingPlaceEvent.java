/* Stand-in for the Bukkit API's org.bukkit.event.painting.PaintingPlaceEvent. */
package org.bukkit.event.painting;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PaintingPlaceEvent extends PaintingEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	private boolean cancel;

	@Override
	public boolean isCancelled() {
		return cancel;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancel = cancel;
	}

	private final Player player;

	public PaintingPlaceEvent(final Painting painting, final Player player, final Block block, final BlockFace blockFace) {
		super(painting);
		// The block and blockFace arguments are dropped, while Bukkit keeps them for getBlock()
		// and getBlockFace().
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}
}
