/* Stand-in for the Bukkit API's org.bukkit.block.BlockState: a snapshot of a block, written back by update. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
	Block getBlock();

	Material getType();

	int getTypeId();

	byte getRawData();

	World getWorld();

	int getX();

	int getY();

	int getZ();

	Location getLocation();

	boolean setTypeId(int type);

	void setRawData(byte data);

	boolean update();

	/**
	 * Without force, nothing is written when the block's type has changed since the snapshot.
	 */
	boolean update(boolean force);

	boolean update(boolean force, boolean applyPhysics);
}
