/* Stand-in for the Bukkit API's org.bukkit.TreeType: the kinds of structure a StructureGrowEvent grows. */
package org.bukkit;

public enum TreeType {
	TREE, REDWOOD, BIRCH, SMALL_JUNGLE, RED_MUSHROOM, BROWN_MUSHROOM
}
