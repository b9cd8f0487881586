/* Stand-in for the Bukkit API's org.bukkit.event.player.PlayerCommandPreprocessEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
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

	private String message;

	public PlayerCommandPreprocessEvent(final Player player, final String message) {
		super(player);
		this.message = message;
	}

	/**
	 * The whole command line, with its leading slash.
	 */
	public String getMessage() {
		return message;
	}
}
