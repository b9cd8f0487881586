/* Stand-in for the Bukkit API's org.bukkit.Rotation: an item frame's four rotations, in order. */
package org.bukkit;

public enum Rotation {
	NONE, CLOCKWISE, FLIPPED, COUNTER_CLOCKWISE
}
