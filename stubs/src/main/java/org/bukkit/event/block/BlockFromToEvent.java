/* Stand-in for the Bukkit API's org.bukkit.event.block.BlockFromToEvent: liquid flowing from the block to another. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockFromToEvent extends BlockEvent implements Cancellable {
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

	protected Block to;
	protected BlockFace face;

	public BlockFromToEvent(final Block block, final Block toBlock) {
		super(block);
		this.to = toBlock;
		this.face = block.getFace(toBlock);
	}

	public Block getToBlock() {
		if (to == null) {
			to = block.getRelative(face);
		}
		return to;
	}
}
