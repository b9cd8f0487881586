/* Stand-in for the Bukkit API's org.bukkit.entity.Ghast. */
package org.bukkit.entity;

public interface Ghast extends LivingEntity {
}
