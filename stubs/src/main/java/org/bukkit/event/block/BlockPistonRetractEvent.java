/* Stand-in for the Bukkit API's org.bukkit.event.block.BlockPistonRetractEvent. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.HandlerList;

public class BlockPistonRetractEvent extends BlockPistonEvent {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	public BlockPistonRetractEvent(final Block block, final BlockFace direction) {
		super(block, direction);
	}
}
