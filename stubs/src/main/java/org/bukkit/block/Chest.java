/* Stand-in for the Bukkit API's org.bukkit.block.Chest. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Chest extends BlockState, InventoryHolder {
	/**
	 * The live inventory; for a chest beside another chest, both halves as one DoubleChestInventory.
	 */
	@Override
	Inventory getInventory();

	/**
	 * The live inventory of this chest block alone.
	 */
	Inventory getBlockInventory();
}
