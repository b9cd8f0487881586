/* Stand-in for the Bukkit API's org.bukkit.block.Block: one position of a world, read and written live. */
package org.bukkit.block;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public interface Block {
	byte getData();

	int getTypeId();

	Material getType();

	int getX();

	int getY();

	int getZ();

	World getWorld();

	Location getLocation();

	Block getRelative(int modX, int modY, int modZ);

	Block getRelative(BlockFace face);

	Block getRelative(BlockFace face, int distance);

	BlockFace getFace(Block block);

	void setData(byte data);

	void setData(byte data, boolean applyPhysics);

	boolean setTypeId(int type);

	boolean setTypeId(int type, boolean applyPhysics);

	boolean setTypeIdAndData(int type, byte data, boolean applyPhysics);

	/**
	 * A snapshot of the block (type, data and the tile data the code reads); BlockState.update writes it back.
	 */
	BlockState getState();

	boolean isLiquid();

	boolean isBlockPowered();

	boolean isBlockIndirectlyPowered();

	/**
	 * What breaking the block by hand drops.
	 */
	Collection<ItemStack> getDrops();

	/**
	 * What breaking the block with the given tool drops.
	 */
	Collection<ItemStack> getDrops(ItemStack tool);
}
