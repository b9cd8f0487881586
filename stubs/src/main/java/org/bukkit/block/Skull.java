/* Stand-in for the Bukkit API's org.bukkit.block.Skull. */
package org.bukkit.block;

import org.bukkit.SkullType;

public interface Skull extends BlockState {
	String getOwner();

	boolean setOwner(String name);

	BlockFace getRotation();

	void setRotation(BlockFace rotation);

	SkullType getSkullType();

	void setSkullType(SkullType skullType);
}
