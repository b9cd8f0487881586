/* Stand-in for the Bukkit API's org.bukkit.entity.Boat. */
package org.bukkit.entity;

public interface Boat extends Vehicle {
}
