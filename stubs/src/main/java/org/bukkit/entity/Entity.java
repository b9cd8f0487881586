/* Stand-in for the Bukkit API's org.bukkit.entity.Entity. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity {
	Location getLocation();

	World getWorld();

	Entity getPassenger();

	EntityDamageEvent getLastDamageCause();

	void setLastDamageCause(EntityDamageEvent event);

	void remove();
}
