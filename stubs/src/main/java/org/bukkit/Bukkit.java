/* Stand-in for the Bukkit API's org.bukkit.Bukkit: static access to the one running server. */
package org.bukkit;

import java.util.List;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	private static Server server;

	private Bukkit() {
	}

	/**
	 * Set once by the server at its start; null clears it when that server stops.
	 */
	public static void setServer(Server server) {
		// Passing null clears the server in this stub, which Bukkit's setServer does not allow: it
		// throws once any server is set.
		if (server != null && Bukkit.server != null) {
			throw new UnsupportedOperationException("Cannot redefine singleton Server");
		}
		Bukkit.server = server;
	}

	public static Player[] getOnlinePlayers() {
		return server.getOnlinePlayers();
	}

	public static Player getPlayer(String name) {
		return server.getPlayer(name);
	}

	public static Player getPlayerExact(String name) {
		return server.getPlayerExact(name);
	}

	public static List<Player> matchPlayer(String name) {
		return server.matchPlayer(name);
	}

	public static World getWorld(String name) {
		return server.getWorld(name);
	}

	public static List<World> getWorlds() {
		return server.getWorlds();
	}

	public static PluginManager getPluginManager() {
		return server.getPluginManager();
	}

	public static BukkitScheduler getScheduler() {
		return server.getScheduler();
	}

	public static ConsoleCommandSender getConsoleSender() {
		return server.getConsoleSender();
	}

	public static boolean isPrimaryThread() {
		return server.isPrimaryThread();
	}
}
