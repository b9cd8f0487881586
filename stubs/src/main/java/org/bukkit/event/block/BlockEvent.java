/* Stand-in for the Bukkit API's org.bukkit.event.block.BlockEvent: the base of the block events. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
	protected Block block;

	public BlockEvent(final Block theBlock) {
		block = theBlock;
	}

	public final Block getBlock() {
		return block;
	}
}
