/* Stand-in for the Bukkit API's org.bukkit.command.CommandExecutor. */
package org.bukkit.command;

public interface CommandExecutor {
	/**
	 * False makes the command send its usage text.
	 */
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
