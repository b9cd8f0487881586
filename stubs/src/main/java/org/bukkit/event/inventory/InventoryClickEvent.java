/* Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryClickEvent. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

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

	private final int rawSlot;
	private final boolean rightClick;
	private final boolean shiftClick;

	/**
	 * A click on a raw slot of the view: the container's slots first, then the player's.
	 */
	public InventoryClickEvent(InventoryView what, int rawSlot, boolean right, boolean shift) {
		super(what);
		this.rawSlot = rawSlot;
		this.rightClick = right;
		this.shiftClick = shift;
	}

	public HumanEntity getWhoClicked() {
		return transaction.getPlayer();
	}

	public int getRawSlot() {
		return rawSlot;
	}

	public int getSlot() {
		int top = transaction.getTopInventory().getSize();
		return rawSlot < top ? rawSlot : rawSlot - top;
	}

	public ItemStack getCurrentItem() {
		return transaction.getItem(rawSlot);
	}

	public void setCurrentItem(ItemStack what) {
		transaction.setItem(rawSlot, what);
	}

	public ItemStack getCursor() {
		return transaction.getCursor();
	}

	public void setCursor(ItemStack what) {
		transaction.setCursor(what);
	}

	public boolean isRightClick() {
		return rightClick;
	}

	public boolean isLeftClick() {
		return !rightClick;
	}

	public boolean isShiftClick() {
		return shiftClick;
	}
}
