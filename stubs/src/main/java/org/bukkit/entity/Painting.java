/* Stand-in for the Bukkit API's org.bukkit.entity.Painting. */
package org.bukkit.entity;

import org.bukkit.Art;

public interface Painting extends Entity {
	Art getArt();

	boolean setArt(Art art);
}
