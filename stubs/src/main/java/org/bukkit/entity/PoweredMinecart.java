/* Stand-in for the Bukkit API's org.bukkit.entity.PoweredMinecart. */
package org.bukkit.entity;

public interface PoweredMinecart extends Minecart {
}
