/* Stand-in for the Bukkit API's org.bukkit.plugin.PluginManager. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
	Plugin getPlugin(String name);

	Plugin[] getPlugins();

	/**
	 * Runs the handlers by priority; an async event is refused on the main thread and a sync one off it
	 * (IllegalStateException).
	 */
	void callEvent(Event event) throws IllegalStateException;

	/**
	 * Registers every @EventHandler method of the listener (its public ones, inherited too, and its own).
	 */
	void registerEvents(Listener listener, Plugin plugin);

	void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
			Plugin plugin, boolean ignoreCancelled);

	void enablePlugin(Plugin plugin);

	void disablePlugin(Plugin plugin);

	void disablePlugins();

	Permission getPermission(String name);
}
