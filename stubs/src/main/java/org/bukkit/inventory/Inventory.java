/* Stand-in for the Bukkit API's org.bukkit.inventory.Inventory: numbered slots of item stacks. */
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory extends Iterable<ItemStack> {
	int getSize();

	String getName();

	ItemStack getItem(int index);

	void setItem(int index, ItemStack item);

	/**
	 * Fills stacks of the same item first, then empty slots; answers what did not fit, keyed by argument index.
	 */
	HashMap<Integer, ItemStack> addItem(ItemStack... items);

	/**
	 * Takes the amounts away; answers what was not found, keyed by argument index.
	 */
	HashMap<Integer, ItemStack> removeItem(ItemStack... items);

	ItemStack[] getContents();

	void clear();

	InventoryHolder getHolder();
}
