/* Stand-in for the Bukkit API's org.bukkit.entity.Tameable. */
package org.bukkit.entity;

public interface Tameable {
	AnimalTamer getOwner();
}
