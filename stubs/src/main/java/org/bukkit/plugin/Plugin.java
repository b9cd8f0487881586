/* Stand-in for the Bukkit API's org.bukkit.plugin.Plugin. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {
	File getDataFolder();

	PluginDescriptionFile getDescription();

	boolean isEnabled();

	void onDisable();

	void onLoad();

	void onEnable();

	Logger getLogger();

	String getName();
}
