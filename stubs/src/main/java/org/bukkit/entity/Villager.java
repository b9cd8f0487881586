/* Stand-in for the Bukkit API's org.bukkit.entity.Villager. */
package org.bukkit.entity;

public interface Villager extends LivingEntity {
}
