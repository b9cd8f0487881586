/* Stand-in for the Bukkit API's org.bukkit.event.player.PlayerTeleportEvent. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	public PlayerTeleportEvent(final Player player, final Location from, final Location to) {
		super(player, from, to);
	}

	/**
	 * The cause is ignored here, unlike Bukkit, which keeps it for getCause.
	 */
	public PlayerTeleportEvent(final Player player, final Location from, final Location to, final TeleportCause cause) {
		this(player, from, to);
	}

	public enum TeleportCause {
		COMMAND
	}
}
