/* Stand-in for the Bukkit API's org.bukkit.inventory.InventoryHolder. */
package org.bukkit.inventory;

public interface InventoryHolder {
	Inventory getInventory();
}
