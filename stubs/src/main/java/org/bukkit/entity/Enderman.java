/* Stand-in for the Bukkit API's org.bukkit.entity.Enderman. */
package org.bukkit.entity;

public interface Enderman extends LivingEntity {
}
