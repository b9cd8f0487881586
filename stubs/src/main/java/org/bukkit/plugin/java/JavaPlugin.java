/* Stand-in for the Bukkit API's org.bukkit.plugin.java.JavaPlugin: a plug-in that reads its plugin.yml from the jar
 * (or classes folder) its class was loaded from, and keeps its files under plugins/<Name>/ in the current folder. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin implements Plugin {
	private final PluginDescriptionFile description;
	private final File file;
	private final File dataFolder;
	private final Logger logger;
	private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
	private boolean isEnabled = false;

	public JavaPlugin() {
		this(null, null);
	}

	/**
	 * With a null description, plugin.yml is read from where the plug-in's class was loaded from.
	 */
	@SuppressWarnings("unchecked")
	protected JavaPlugin(PluginDescriptionFile description, File file) {
		try {
			this.file = file != null ? file : new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			this.description = description != null ? description : readDescription(this.file);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the plugin.yml of " + getClass().getName(), e);
		}
		this.dataFolder = new File("plugins", this.description.getName());
		this.logger = new PluginLogger(this);
		// Only usage, aliases, permission and permission-message are copied onto each command;
		// Bukkit also applies the description a command has in plugin.yml.
		for (Map.Entry<String, Map<String, Object>> e : this.description.getCommands().entrySet()) {
			PluginCommand command = new PluginCommand(e.getKey(), this);
			Map<String, Object> keys = e.getValue();
			if (keys.get("usage") != null) {
				command.setUsage(keys.get("usage").toString());
			}
			if (keys.get("aliases") != null) {
				command.setAliases((List<String>) keys.get("aliases"));
			}
			if (keys.get("permission") != null) {
				command.setPermission(keys.get("permission").toString());
			}
			if (keys.get("permission-message") != null) {
				command.setPermissionMessage(keys.get("permission-message").toString());
			}
			commands.put(e.getKey().toLowerCase(), command);
		}
	}

	private static PluginDescriptionFile readDescription(File from) throws Exception {
		if (from.isDirectory()) {
			try (InputStream in = new FileInputStream(new File(from, "plugin.yml"))) {
				return new PluginDescriptionFile(in);
			}
		}
		try (JarFile jar = new JarFile(from)) {
			if (jar.getEntry("plugin.yml") == null) {
				throw new java.io.FileNotFoundException("plugin.yml in " + from);
			}
			try (InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
				return new PluginDescriptionFile(in);
			}
		}
	}

	@Override
	public final File getDataFolder() {
		return dataFolder;
	}

	@Override
	public final PluginDescriptionFile getDescription() {
		return description;
	}

	@Override
	public final boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Calls onEnable or onDisable when the state changes.
	 */
	protected final void setEnabled(final boolean enabled) {
		if (isEnabled != enabled) {
			isEnabled = enabled;
			if (isEnabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	protected File getFile() {
		return file;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public final String getName() {
		return description.getName();
	}

	/**
	 * This plug-in's command of that name or alias, as its plugin.yml declares it; null if none.
	 */
	public PluginCommand getCommand(String name) {
		// Only this plug-in's own commands are searched, by name and then by alias; Bukkit's
		// JavaPlugin also accepts the "pluginname:command" form, through the server's command map.
		String key = name.toLowerCase();
		if (commands.containsKey(key)) {
			return commands.get(key);
		}
		for (PluginCommand command : commands.values()) {
			for (String alias : command.getAliases()) {
				if (alias.equalsIgnoreCase(name)) {
					return command;
				}
			}
		}
		return null;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	@Override
	public void onLoad() {
	}

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}

	@Override
	public String toString() {
		return description.getFullName();
	}
}
