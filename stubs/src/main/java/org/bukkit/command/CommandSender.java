/* Stand-in for the Bukkit API's org.bukkit.command.CommandSender: who a command comes from. */
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
	void sendMessage(String message);

	void sendMessage(String[] messages);

	String getName();
}
