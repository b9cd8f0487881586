/* Stand-in for the Bukkit API's org.bukkit.inventory.PlayerInventory. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
	ItemStack getItemInHand();

	void setItemInHand(ItemStack stack);

	int getHeldItemSlot();

	@Override
	HumanEntity getHolder();
}
