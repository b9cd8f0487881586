/* Stand-in for the Bukkit API's org.bukkit.entity.EnderDragon. */
package org.bukkit.entity;

public interface EnderDragon extends LivingEntity {
}
