/* Stand-in for the Bukkit API's org.bukkit.event.player.PlayerJoinEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends PlayerEvent {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	private String joinMessage;

	public PlayerJoinEvent(final Player playerJoined, final String joinMessage) {
		super(playerJoined);
		this.joinMessage = joinMessage;
	}

	public String getJoinMessage() {
		return joinMessage;
	}
}
