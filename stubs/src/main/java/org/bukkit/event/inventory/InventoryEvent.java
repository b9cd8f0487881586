/* Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryEvent. */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
	protected InventoryView transaction;

	public InventoryEvent(InventoryView transaction) {
		this.transaction = transaction;
	}

	/**
	 * The container side (top) of the view.
	 */
	public Inventory getInventory() {
		return transaction.getTopInventory();
	}
}
