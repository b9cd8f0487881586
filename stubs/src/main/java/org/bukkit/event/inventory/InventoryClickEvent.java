/* Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryClickEvent. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	private boolean cancel;

	@Override
	public boolean isCancelled() {
		return cancel;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancel = cancel;
	}

	/**
	 * A click on a raw slot of the view: the container's slots first, then the player's.
	 */
	public InventoryClickEvent(InventoryView what, int rawSlot, boolean right, boolean shift) {
		// The slot and click kind are dropped here, while Bukkit keeps them for getRawSlot() and
		// isShiftClick().
		super(what);
	}

	public HumanEntity getWhoClicked() {
		return transaction.getPlayer();
	}
}
