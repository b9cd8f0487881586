/* Stand-in for the Bukkit API's org.bukkit.entity.Skeleton. */
package org.bukkit.entity;

public interface Skeleton extends LivingEntity {
}
