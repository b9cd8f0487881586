/* Stand-in for the Bukkit API's org.bukkit.event.block.BlockPistonExtendEvent. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.HandlerList;

public class BlockPistonExtendEvent extends BlockPistonEvent {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	private final int length;

	public BlockPistonExtendEvent(final Block block, final int length, final BlockFace direction) {
		super(block, direction);
		this.length = length;
	}

	public int getLength() {
		return length;
	}
}
