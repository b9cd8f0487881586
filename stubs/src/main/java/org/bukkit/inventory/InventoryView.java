/* Stand-in for the Bukkit API's org.bukkit.inventory.InventoryView: an open container (top) over the player's own
 * inventory (bottom); raw slots count the top's first. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public abstract class InventoryView {
	public abstract Inventory getTopInventory();

	public abstract Inventory getBottomInventory();

	public abstract HumanEntity getPlayer();

	public int countSlots() {
		return getTopInventory().getSize() + getBottomInventory().getSize();
	}

	public ItemStack getItem(int slot) {
		int top = getTopInventory().getSize();
		return slot < top ? getTopInventory().getItem(slot) : getBottomInventory().getItem(slot - top);
	}

	public void setItem(int slot, ItemStack item) {
		int top = getTopInventory().getSize();
		if (slot < top) {
			getTopInventory().setItem(slot, item);
		} else {
			getBottomInventory().setItem(slot - top, item);
		}
	}
}
