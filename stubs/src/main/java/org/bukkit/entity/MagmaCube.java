/* Stand-in for the Bukkit API's org.bukkit.entity.MagmaCube. */
package org.bukkit.entity;

public interface MagmaCube extends Slime {
}
