/* Stand-in for the Bukkit API's org.bukkit.event.block.BlockPistonEvent. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/**
 * isSticky checks for type id 29, the same test Bukkit makes.
 */
public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
	private boolean cancel;

	@Override
	public boolean isCancelled() {
		return cancel;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancel = cancel;
	}

	private final BlockFace direction;

	public BlockPistonEvent(final Block block, final BlockFace direction) {
		super(block);
		this.direction = direction;
	}

	public boolean isSticky() {
		return block.getTypeId() == 29;
	}

	public BlockFace getDirection() {
		return direction;
	}
}
