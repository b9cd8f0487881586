/* Stand-in for the Bukkit API's org.bukkit.entity.HumanEntity. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permissible;

public interface HumanEntity extends LivingEntity, AnimalTamer, Permissible, InventoryHolder {
	@Override
	String getName();

	@Override
	PlayerInventory getInventory();

	/**
	 * Never null: an empty hand is an item of type 0 and amount 0.
	 */
	ItemStack getItemInHand();

	void setItemInHand(ItemStack item);

	ItemStack getItemOnCursor();

	void setItemOnCursor(ItemStack item);

	GameMode getGameMode();

	InventoryView openInventory(Inventory inventory);

	void closeInventory();
}
