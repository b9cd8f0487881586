/* Stand-in for the Bukkit API's org.bukkit.plugin.java.JavaPluginLoader: turns a JavaPlugin on and off (the
 * stand-in server loads the jars itself, see standin.StandInServer). */
package org.bukkit.plugin.java;

import org.bukkit.plugin.Plugin;

public final class JavaPluginLoader {
	private JavaPluginLoader() {
	}

	/**
	 * Unlike Bukkit's loader, this logs nothing and calls no PluginEnableEvent.
	 */
	public static void enablePlugin(Plugin plugin) {
		((JavaPlugin) plugin).setEnabled(true);
	}

	public static void disablePlugin(Plugin plugin) {
		((JavaPlugin) plugin).setEnabled(false);
	}
}
