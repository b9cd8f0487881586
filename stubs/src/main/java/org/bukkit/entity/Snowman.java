/* Stand-in for the Bukkit API's org.bukkit.entity.Snowman. */
package org.bukkit.entity;

public interface Snowman extends LivingEntity {
}
