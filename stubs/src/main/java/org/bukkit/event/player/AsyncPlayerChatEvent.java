/* Stand-in for the Bukkit API's org.bukkit.event.player.AsyncPlayerChatEvent. */
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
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
	private String format = "<%1$s> %2$s";

	/**
	 * Called off the main thread when async is true.
	 */
	public AsyncPlayerChatEvent(final boolean async, final Player who, final String message, final Set<Player> players) {
		super(who, async);
		// The players set is dropped, while Bukkit keeps it as the recipients returned by
		// getRecipients().
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String getFormat() {
		return format;
	}
}
