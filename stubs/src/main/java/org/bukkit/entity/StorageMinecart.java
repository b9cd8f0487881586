/* Stand-in for the Bukkit API's org.bukkit.entity.StorageMinecart. */
package org.bukkit.entity;

public interface StorageMinecart extends Minecart {
}
