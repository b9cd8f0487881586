/* Stand-in for the Bukkit API's org.bukkit.SkullType. */
package org.bukkit;

public enum SkullType {
	SKELETON, PLAYER
}
