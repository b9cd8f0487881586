/* Stand-in for the Bukkit API's org.bukkit.event.block.BlockFormEvent: a block formed by the world (snow, ice); it has its own handlers, apart from BlockGrowEvent's. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.HandlerList;

public class BlockFormEvent extends BlockGrowEvent {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	public BlockFormEvent(final Block block, final BlockState newState) {
		super(block, newState);
	}
}
