/* Stand-in for the Bukkit API's org.bukkit.World: a world of blocks with numeric type ids. */
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
	String getName();

	Environment getEnvironment();

	Block getBlockAt(int x, int y, int z);

	Block getBlockAt(Location location);

	int getBlockTypeIdAt(int x, int y, int z);

	int getBlockTypeIdAt(Location location);

	int getMaxHeight();

	Location getSpawnLocation();

	List<Player> getPlayers();

	Item dropItem(Location location, ItemStack item);

	Item dropItemNaturally(Location location, ItemStack item);

	/**
	 * A new entity of the given kind at the location.
	 */
	<T extends org.bukkit.entity.Entity> T spawn(Location location, Class<T> clazz) throws IllegalArgumentException;

	void playSound(Location location, Sound sound, float volume, float pitch);

	enum Environment {
		NORMAL(0), NETHER(-1), THE_END(1);

		private final int id;

		Environment(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static Environment getEnvironment(int id) {
			for (Environment e : values()) {
				if (e.id == id) {
					return e;
				}
			}
			return null;
		}
	}
}
