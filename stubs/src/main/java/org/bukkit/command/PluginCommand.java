/* Stand-in for the Bukkit API's org.bukkit.command.PluginCommand: a plug-in's command, run by its executor. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
	private final Plugin owningPlugin;
	private CommandExecutor executor;

	public PluginCommand(String name, Plugin owner) {
		super(name);
		this.owningPlugin = owner;
		this.executor = owner;
		setUsage("");
	}

	/**
	 * Runs the executor; when it answers false, the usage text (with &lt;command&gt; as the label typed) is sent.
	 */
	@Override
	public boolean execute(CommandSender sender, String commandLabel, String[] args) {
		// A failed permission check returns false here; Bukkit's PluginCommand returns true after
		// sending the denial.
		if (!owningPlugin.isEnabled() || !testPermission(sender)) {
			return false;
		}
		boolean success;
		try {
			success = executor.onCommand(sender, this, commandLabel, args);
		} catch (Throwable ex) {
			throw new RuntimeException("Unhandled exception executing command '" + commandLabel + "' in plugin "
					+ owningPlugin.getName(), ex);
		}
		if (!success && getUsage().length() > 0) {
			for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
				sender.sendMessage(line);
			}
		}
		return success;
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor == null ? owningPlugin : executor;
	}
}
