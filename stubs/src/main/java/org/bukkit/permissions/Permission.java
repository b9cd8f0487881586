/* Stand-in for the Bukkit API's org.bukkit.permissions.Permission: a declared node with its default and children. */
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {
	public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

	private final String name;
	private final Map<String, Boolean> children;
	private PermissionDefault defaultValue;

	/**
	 * The description is ignored here, unlike Bukkit, which stores it.
	 */
	public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
		this.name = name;
		this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
		this.children = children == null ? new LinkedHashMap<String, Boolean>() : children;
	}

	public String getName() {
		return name;
	}

	public Map<String, Boolean> getChildren() {
		return children;
	}

	public PermissionDefault getDefault() {
		return defaultValue;
	}
}
