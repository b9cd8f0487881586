/* Stand-in for the Bukkit API's org.bukkit.ChatColor: the chat format codes. */
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
	/**
	 * Only six of Bukkit's chat colours and formats are defined in this stub.
	 */
	DARK_BLUE('1'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), RED('c');

	public static final char COLOR_CHAR = '\u00A7';
	private static final Pattern STRIP = Pattern.compile(COLOR_CHAR + "[0-9A-FK-ORa-fk-or]");

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return new String(new char[] { COLOR_CHAR, code });
	}

	public static String stripColor(String input) {
		return input == null ? null : STRIP.matcher(input).replaceAll("");
	}
}
