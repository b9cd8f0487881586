/* Stand-in for the Bukkit API's org.bukkit.entity.AnimalTamer. */
package org.bukkit.entity;

public interface AnimalTamer {
	String getName();
}
