/* Stand-in for the Bukkit API's org.bukkit.event.EventPriority: handlers run from LOWEST to MONITOR. */
package org.bukkit.event;

public enum EventPriority {
	LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
