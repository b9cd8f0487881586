/* Stand-in for the Bukkit API's org.bukkit.event.entity.EntityExplodeEvent. */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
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

	private final List<Block> blocks;

	public EntityExplodeEvent(final Entity what, final Location location, final List<Block> blocks, final float yield) {
		super(what);
		// The location and yield arguments are dropped, while Bukkit keeps them for getLocation(),
		// getYield() and setYield().
		this.blocks = blocks;
	}

	/**
	 * The blocks the explosion removes; listeners may take blocks out of this list.
	 */
	public List<Block> blockList() {
		return blocks;
	}
}
