/* Stand-in for the Bukkit API's org.bukkit.plugin.InvalidDescriptionException. */
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidDescriptionException(Throwable cause, String message) {
		super(message, cause);
	}
}
