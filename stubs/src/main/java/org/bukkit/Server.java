/* Stand-in for the Bukkit API's org.bukkit.Server: what the plug-ins ask of the running server. */
package org.bukkit;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	Logger getLogger();

	Player[] getOnlinePlayers();

	/**
	 * An online player whose name is the given one or starts with it (ignoring case).
	 */
	Player getPlayer(String name);

	Player getPlayerExact(String name);

	List<Player> matchPlayer(String name);

	World getWorld(String name);

	List<World> getWorlds();

	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	ConsoleCommandSender getConsoleSender();

	boolean isPrimaryThread();

	PluginCommand getPluginCommand(String name);

	boolean dispatchCommand(CommandSender sender, String commandLine);
}
