/* Part of the stand-in server: Bukkit BlockState snapshots (type, data and the tile data the code reads: sign lines,
 * skull, spawner) and the container states, whose inventories are live as Bukkit's are. */
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SkullType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class StandInBlockState implements BlockState {
	final StandInWorld world;
	final int x;
	final int y;
	final int z;
	int type;
	byte data;

	StandInBlockState(StandInBlock block) {
		world = (StandInWorld) block.getWorld();
		x = block.getX();
		y = block.getY();
		z = block.getZ();
		type = block.getTypeId();
		data = block.getData();
	}

	static BlockState of(StandInBlock block) {
		switch (block.getTypeId()) {
		case 54:
		case 146:
			return new ChestState(block);
		case 63:
		case 68:
			return new SignState(block);
		case 144:
			return new SkullState(block);
		case 52:
			return new SpawnerState(block);
		default:
			return StandInInventory.containerSize(block.getTypeId()) > 0 ? new ContainerState(block)
					: new StandInBlockState(block);
		}
	}

	@Override
	public Block getBlock() {
		return world.getBlockAt(x, y, z);
	}

	@Override
	public Material getType() {
		return Material.getMaterial(type);
	}

	@Override
	public int getTypeId() {
		return type;
	}

	@Override
	public byte getRawData() {
		return data;
	}

	@Override
	public World getWorld() {
		return world;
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
	public Location getLocation() {
		return new Location(world, x, y, z);
	}

	@Override
	public boolean setTypeId(int type) {
		this.type = type;
		return true;
	}

	@Override
	public void setRawData(byte data) {
		this.data = data;
	}

	@Override
	public boolean update() {
		return update(false);
	}

	@Override
	public boolean update(boolean force) {
		return update(force, true);
	}

	@Override
	public boolean update(boolean force, boolean applyPhysics) {
		Block block = getBlock();
		if (block.getTypeId() != type && !force) {
			return false;
		}
		block.setTypeIdAndData(type, data, applyPhysics);
		writeTile();
		return true;
	}

	/**
	 * Writes what the snapshot holds beyond type and data.
	 */
	void writeTile() {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + world.getName() + " " + x + " " + y + " " + z + " " + type + ":" + data
				+ "}";
	}

	static final class SignState extends StandInBlockState implements Sign {
		private final String[] lines;

		SignState(StandInBlock block) {
			super(block);
			lines = ((String[]) world.tile(x, y, z)).clone();
		}

		@Override
		public String[] getLines() {
			return lines;
		}

		@Override
		public void setLine(int index, String line) {
			lines[index] = line;
		}

		@Override
		void writeTile() {
			if (world.tile(x, y, z) instanceof String[]) {
				world.setTile(x, y, z, lines.clone());
			}
		}
	}

	static final class SkullState extends StandInBlockState implements Skull {
		private SkullType skullType;
		private String owner;
		private BlockFace rotation;

		SkullState(StandInBlock block) {
			super(block);
			Object[] skull = (Object[]) world.tile(x, y, z);
			skullType = (SkullType) skull[0];
			owner = (String) skull[1];
			rotation = (BlockFace) skull[2];
		}

		@Override
		public String getOwner() {
			return owner;
		}

		@Override
		public boolean setOwner(String name) {
			if (name == null || name.length() > 16) {
				return false;
			}
			owner = name;
			skullType = SkullType.PLAYER;
			return true;
		}

		@Override
		public BlockFace getRotation() {
			return rotation;
		}

		@Override
		public void setRotation(BlockFace rotation) {
			this.rotation = rotation;
		}

		@Override
		public SkullType getSkullType() {
			return skullType;
		}

		@Override
		public void setSkullType(SkullType skullType) {
			this.skullType = skullType;
		}

		@Override
		void writeTile() {
			if (world.tile(x, y, z) instanceof Object[]) {
				world.setTile(x, y, z, new Object[] { skullType, owner, rotation });
			}
		}
	}

	static final class SpawnerState extends StandInBlockState implements CreatureSpawner {
		private EntityType creature;
		private int delay;

		SpawnerState(StandInBlock block) {
			super(block);
			Object[] spawner = (Object[]) world.tile(x, y, z);
			creature = (EntityType) spawner[0];
			delay = (Integer) spawner[1];
		}

		@Override
		public EntityType getSpawnedType() {
			return creature;
		}

		@Override
		public void setSpawnedType(EntityType creatureType) {
			// Any type is stored, null included; Bukkit throws IllegalArgumentException for null
			// or for a type a spawner cannot spawn.
			creature = creatureType;
		}

		@Override
		void writeTile() {
			if (world.tile(x, y, z) instanceof Object[]) {
				world.setTile(x, y, z, new Object[] { creature, delay });
			}
		}
	}

	/**
	 * A furnace, dispenser, brewing stand, hopper or dropper: its inventory is the world's, live.
	 */
	static class ContainerState extends StandInBlockState implements InventoryHolder {
		ContainerState(StandInBlock block) {
			super(block);
		}

		@Override
		public Inventory getInventory() {
			return (Inventory) world.tile(x, y, z);
		}
	}

	static final class ChestState extends ContainerState implements Chest {
		ChestState(StandInBlock block) {
			super(block);
		}

		/**
		 * With a chest of the same kind beside it, both inventories as one; the lower coordinate is the left side.
		 */
		@Override
		public Inventory getInventory() {
			for (BlockFace face : new BlockFace[] { BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST }) {
				Block other = getBlock().getRelative(face);
				if (other.getTypeId() == type && type == world.typeAt(x, y, z)) {
					Inventory mine = getBlockInventory();
					Inventory theirs = (Inventory) world.tile(other.getX(), other.getY(), other.getZ());
					boolean first = face.getModX() + face.getModZ() > 0;
					return new StandInInventory.DoubleChest(first ? mine : theirs, first ? theirs : mine);
				}
			}
			return getBlockInventory();
		}

		@Override
		public Inventory getBlockInventory() {
			return super.getInventory();
		}
	}
}
