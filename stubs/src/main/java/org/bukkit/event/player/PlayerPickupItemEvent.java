/* Stand-in for the Bukkit API's org.bukkit.event.player.PlayerPickupItemEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerPickupItemEvent extends PlayerEvent implements Cancellable {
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

	private final Item item;

	/**
	 * The remaining count is ignored in this stub; Bukkit keeps it for getRemaining.
	 */
	public PlayerPickupItemEvent(final Player player, final Item item, final int remaining) {
		super(player);
		this.item = item;
	}

	public Item getItem() {
		return item;
	}
}
