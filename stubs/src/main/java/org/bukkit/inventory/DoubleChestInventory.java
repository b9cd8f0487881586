/* Stand-in for the Bukkit API's org.bukkit.inventory.DoubleChestInventory: two chests' slots as one inventory. */
package org.bukkit.inventory;

import org.bukkit.block.DoubleChest;

public interface DoubleChestInventory extends Inventory {
	Inventory getLeftSide();

	Inventory getRightSide();

	@Override
	DoubleChest getHolder();
}
