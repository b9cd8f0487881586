/* Part of the stand-in server: the console as a Bukkit ConsoleCommandSender; what it is sent is printed as
 * "[console] text". It is an operator. */
package standin;

import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;

final class StandInConsoleSender implements ConsoleCommandSender {
	private final StandInServer server;

	StandInConsoleSender(StandInServer server) {
		this.server = server;
	}

	@Override
	public void sendMessage(String message) {
		server.print("[console] " + ChatColor.stripColor(message));
	}

	@Override
	public void sendMessage(String[] messages) {
		for (String message : messages) {
			sendMessage(message);
		}
	}

	@Override
	public String getName() {
		return "CONSOLE";
	}

	@Override
	public boolean hasPermission(String name) {
		return server.hasPermission(null, true, name);
	}

	@Override
	public boolean isOp() {
		return true;
	}
}
