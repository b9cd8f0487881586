/* Stand-in for the Bukkit API's org.bukkit.block.BlockFace. The offsets are the ones the callers' data tables
 * are written for (BukkitLogger's torch, vine, bed and trap door checks): NORTH is -x, EAST is -z, SOUTH is +x,
 * WEST is +z. */
package org.bukkit.block;

public enum BlockFace {
	NORTH(-1, 0, 0), EAST(0, 0, -1), SOUTH(1, 0, 0), WEST(0, 0, 1), UP(0, 1, 0), DOWN(0, -1, 0),
	NORTH_EAST(-1, 0, -1), NORTH_WEST(-1, 0, 1), SOUTH_EAST(1, 0, -1), SOUTH_WEST(1, 0, 1), SELF(0, 0, 0);

	private final int modX;
	private final int modY;
	private final int modZ;

	BlockFace(int modX, int modY, int modZ) {
		this.modX = modX;
		this.modY = modY;
		this.modZ = modZ;
	}

	public int getModX() {
		return modX;
	}

	public int getModY() {
		return modY;
	}

	public int getModZ() {
		return modZ;
	}
}
