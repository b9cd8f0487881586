/* Stand-in for the Bukkit API's org.bukkit.entity.Giant. */
package org.bukkit.entity;

public interface Giant extends LivingEntity {
}
