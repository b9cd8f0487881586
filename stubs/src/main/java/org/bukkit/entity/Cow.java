/* Stand-in for the Bukkit API's org.bukkit.entity.Cow. */
package org.bukkit.entity;

public interface Cow extends LivingEntity {
}
