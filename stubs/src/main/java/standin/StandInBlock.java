/* Part of the stand-in server: a Bukkit Block, one position of a StandInWorld, read and written live. */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.ItemStack;

public final class StandInBlock implements Block {
	/**
	 * Blocks that drop nothing unless broken with a pickaxe.
	 */
	private static final int[] NEEDS_PICKAXE = { 1, 4, 14, 15, 16, 21, 22, 23, 24, 41, 42, 43, 44, 45, 48, 49, 56, 57,
			61, 62, 67, 73, 74, 87, 98, 101, 108, 109, 112, 113, 114, 116, 121, 128, 129, 133, 139, 145, 152, 153, 154,
			155, 156, 158 };
	/**
	 * Blocks that keep their data in the item they drop (wood kinds, wool colours, slab kinds and the like).
	 */
	private static final int[] KEEPS_DATA = { 5, 6, 17, 24, 35, 43, 44, 98, 125, 126, 139, 155 };
	/**
	 * Block id to {item id, amount} for blocks that drop something other than themselves (amount 0: nothing).
	 */
	private static final int[][] DROPS = { { 1, 4, 1 }, { 2, 3, 1 }, { 7, 0, 0 }, { 8, 0, 0 }, { 9, 0, 0 },
			{ 10, 0, 0 }, { 11, 0, 0 }, { 16, 263, 1 }, { 18, 0, 0 }, { 20, 0, 0 }, { 26, 355, 1 }, { 30, 287, 1 },
			{ 31, 0, 0 }, { 32, 0, 0 }, { 34, 0, 0 }, { 36, 0, 0 }, { 43, 44, 2 }, { 47, 340, 3 }, { 51, 0, 0 },
			{ 52, 0, 0 }, { 55, 331, 1 }, { 56, 264, 1 }, { 59, 295, 1 }, { 60, 3, 1 }, { 62, 61, 1 }, { 63, 323, 1 },
			{ 64, 324, 1 }, { 68, 323, 1 }, { 71, 330, 1 }, { 73, 331, 4 }, { 74, 331, 4 }, { 78, 332, 1 },
			{ 79, 0, 0 }, { 80, 332, 4 }, { 82, 337, 4 }, { 83, 338, 1 }, { 89, 348, 3 }, { 90, 0, 0 }, { 92, 0, 0 },
			{ 93, 356, 1 }, { 94, 356, 1 }, { 97, 0, 0 }, { 102, 0, 0 }, { 103, 360, 5 }, { 104, 361, 1 },
			{ 105, 362, 1 }, { 106, 0, 0 }, { 115, 372, 1 }, { 117, 379, 1 }, { 118, 380, 1 }, { 119, 0, 0 },
			{ 124, 123, 1 }, { 125, 126, 2 }, { 127, 351, 1 }, { 129, 388, 1 }, { 132, 287, 1 }, { 140, 390, 1 },
			{ 141, 391, 1 }, { 142, 392, 1 }, { 144, 397, 1 }, { 149, 404, 1 }, { 150, 404, 1 }, { 153, 406, 1 } };

	private final StandInWorld world;
	private final int x;
	private final int y;
	private final int z;

	StandInBlock(StandInWorld world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public byte getData() {
		return world.dataAt(x, y, z);
	}

	@Override
	public int getTypeId() {
		return world.typeAt(x, y, z);
	}

	@Override
	public Material getType() {
		return Material.getMaterial(getTypeId());
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}

	@Override
	public int getZ() {
		return z;
	}

	@Override
	public World getWorld() {
		return world;
	}

	@Override
	public Location getLocation() {
		return new Location(world, x, y, z);
	}

	@Override
	public Block getRelative(int modX, int modY, int modZ) {
		return world.getBlockAt(x + modX, y + modY, z + modZ);
	}

	@Override
	public Block getRelative(BlockFace face) {
		return getRelative(face, 1);
	}

	@Override
	public Block getRelative(BlockFace face, int distance) {
		return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
	}

	@Override
	public BlockFace getFace(Block block) {
		for (BlockFace face : BlockFace.values()) {
			if (x + face.getModX() == block.getX() && y + face.getModY() == block.getY()
					&& z + face.getModZ() == block.getZ()) {
				return face;
			}
		}
		return null;
	}

	@Override
	public void setData(byte data) {
		setData(data, true);
	}

	@Override
	public void setData(byte data, boolean applyPhysics) {
		// applyPhysics is ignored, so neighbouring blocks get no physics update, which Bukkit
		// gives them when it is true.
		world.setBlock(x, y, z, getTypeId(), data);
	}

	@Override
	public boolean setTypeId(int type) {
		return setTypeId(type, true);
	}

	@Override
	public boolean setTypeId(int type, boolean applyPhysics) {
		// applyPhysics is ignored here as well, and the data is always reset to 0.
		return world.setBlock(x, y, z, type, (byte) 0);
	}

	@Override
	public boolean setTypeIdAndData(int type, byte data, boolean applyPhysics) {
		return world.setBlock(x, y, z, type, data);
	}

	@Override
	public BlockState getState() {
		return StandInBlockState.of(this);
	}

	@Override
	public boolean isLiquid() {
		int type = getTypeId();
		return type >= 8 && type <= 11;
	}

	/**
	 * Next to a power source: a redstone block, a lit redstone torch, a switched lever, a pressed button or plate,
	 * powered wire or a lit repeater.
	 */
	@Override
	public boolean isBlockPowered() {
		for (BlockFace face : new BlockFace[] { BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.EAST,
				BlockFace.SOUTH, BlockFace.WEST }) {
			Block b = getRelative(face);
			int type = b.getTypeId();
			int data = b.getData();
			if (type == 152 || type == 76 || type == 94 || type == 55 && data > 0
					|| (type == 69 || type == 77 || type == 143) && (data & 8) != 0
					|| (type == 70 || type == 72 || type == 147 || type == 148) && data > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Powered itself, or next to a block that is.
	 */
	@Override
	public boolean isBlockIndirectlyPowered() {
		if (isBlockPowered()) {
			return true;
		}
		for (BlockFace face : new BlockFace[] { BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.EAST,
				BlockFace.SOUTH, BlockFace.WEST }) {
			Block b = getRelative(face);
			if (b.getType() != null && b.getType().isOccluding() && b.isBlockPowered()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Collection<ItemStack> getDrops() {
		Collection<ItemStack> drops = new ArrayList<>();
		int type = getTypeId();
		byte data = getData();
		if (type == 0 || (type == 64 || type == 71 || type == 26) && (data & 8) != 0) {
			return drops;
		}
		int item = type;
		int amount = 1;
		// The amount comes from the fixed table, so every call gives the same count, where the
		// game rolls a random amount for some blocks.
		for (int[] drop : DROPS) {
			if (drop[0] == type) {
				item = drop[1];
				amount = drop[2];
			}
		}
		short damage = 0;
		for (int keep : KEEPS_DATA) {
			if (keep == type) {
				damage = (short) (data & (type == 17 || type == 6 ? 3 : type == 44 || type == 126 ? 7 : 15));
			}
		}
		if (type == 21) {
			item = 351;
			amount = 4;
			damage = 4;
		} else if (type == 127) {
			damage = 3;
			amount = (data & 8) != 0 ? 3 : 1;
		} else if (type == 59 && data == 7) {
			drops.add(new ItemStack(296, 1));
		}
		if (amount > 0) {
			drops.add(new ItemStack(item, amount, damage));
		}
		return drops;
	}

	@Override
	public Collection<ItemStack> getDrops(ItemStack tool) {
		int type = getTypeId();
		int held = tool == null ? 0 : tool.getTypeId();
		boolean pickaxe = held == 257 || held == 270 || held == 274 || held == 278 || held == 285;
		// Any of the five held ids is enough for every listed block, with no check of the tool's
		// tier such as Bukkit makes.
		for (int needs : NEEDS_PICKAXE) {
			if (needs == type && !pickaxe) {
				return new ArrayList<>();
			}
		}
		return getDrops();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StandInBlock)) {
			return false;
		}
		StandInBlock other = (StandInBlock) obj;
		return other.world == world && other.x == x && other.y == y && other.z == z;
	}

	@Override
	public int hashCode() {
		return Objects.hash(world.getName(), x, y, z);
	}

	@Override
	public String toString() {
		return "StandInBlock{" + world.getName() + " " + x + " " + y + " " + z + " " + getTypeId() + ":" + getData() + "}";
	}
}
