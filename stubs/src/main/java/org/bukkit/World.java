/* Stand-in for the Bukkit API's org.bukkit.World: a world of blocks with numeric type ids. */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
	String getName();

	Environment getEnvironment();

	Block getBlockAt(int x, int y, int z);

	Block getBlockAt(Location location);

	int getBlockTypeIdAt(int x, int y, int z);

	Location getSpawnLocation();

	Item dropItem(Location location, ItemStack item);

	Item dropItemNaturally(Location location, ItemStack item);

	/**
	 * A new entity of the given kind at the location.
	 */
	<T extends org.bukkit.entity.Entity> T spawn(Location location, Class<T> clazz) throws IllegalArgumentException;

	void playSound(Location location, Sound sound, float volume, float pitch);

	enum Environment {
		NORMAL, NETHER, THE_END
	}
}
