/* Stand-in for the Bukkit API's org.bukkit.event.block.BlockPhysicsEvent. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockPhysicsEvent extends BlockEvent implements Cancellable {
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

	/**
	 * The block is told that a neighbour of type id changed.
	 */
	public BlockPhysicsEvent(final Block block, final int changed) {
		// changed is dropped here, while Bukkit returns it from getChangedTypeId().
		super(block);
	}
}
