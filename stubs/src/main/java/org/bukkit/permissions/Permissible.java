/* Stand-in for the Bukkit API's org.bukkit.permissions.Permissible (with ServerOperator's isOp/setOp). */
package org.bukkit.permissions;

public interface Permissible {
	/**
	 * Granted nodes (and their children) first; otherwise the node's declared default, op for an undeclared node.
	 */
	boolean hasPermission(String name);

	boolean isOp();
}
