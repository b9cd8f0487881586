/* Stand-in for the Bukkit API's org.bukkit.permissions.PermissionDefault. */
package org.bukkit.permissions;

public enum PermissionDefault {
	TRUE, FALSE, OP, NOT_OP;

	public boolean getValue(boolean op) {
		switch (this) {
		case TRUE:
			return true;
		case FALSE:
			return false;
		case OP:
			return op;
		default:
			return !op;
		}
	}

	/**
	 * Reads a plugin.yml default: true, false, op, notop (and the spellings Bukkit accepts); null if unknown.
	 */
	public static PermissionDefault getByName(String name) {
		switch (name.toLowerCase().replaceAll("[^a-z!]", "")) {
		case "true":
			return TRUE;
		case "false":
			return FALSE;
		case "op":
		case "isop":
		case "operator":
		case "isoperator":
		case "admin":
		case "isadmin":
			return OP;
		case "!op":
		case "notop":
		case "!operator":
		case "notoperator":
		case "!admin":
		case "notadmin":
			return NOT_OP;
		default:
			return null;
		}
	}
}
