/* Stand-in for the Bukkit API's org.bukkit.entity.Chicken. */
package org.bukkit.entity;

public interface Chicken extends LivingEntity {
}
