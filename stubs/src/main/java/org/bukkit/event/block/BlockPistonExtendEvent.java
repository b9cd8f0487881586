/* Stand-in for the Bukkit API's org.bukkit.event.block.BlockPistonExtendEvent. */
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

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

	/**
	 * The blocks that will be pushed, nearest first.
	 */
	public List<Block> getBlocks() {
		List<Block> blocks = new ArrayList<Block>();
		for (int i = 1; i <= length; i++) {
			blocks.add(block.getRelative(getDirection(), i));
		}
		return blocks;
	}
}
