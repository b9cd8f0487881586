/* Stand-in for the Bukkit API's org.bukkit.TreeType: the kinds of structure a StructureGrowEvent grows. */
package org.bukkit;

public enum TreeType {
	TREE, BIG_TREE, REDWOOD, TALL_REDWOOD, BIRCH, JUNGLE, SMALL_JUNGLE, JUNGLE_BUSH, RED_MUSHROOM, BROWN_MUSHROOM, SWAMP
}
