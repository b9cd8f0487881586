/* Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryCloseEvent. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	public InventoryCloseEvent(InventoryView transaction) {
		super(transaction);
	}

	public final HumanEntity getPlayer() {
		return transaction.getPlayer();
	}
}
