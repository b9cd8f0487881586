/* Stand-in for the Bukkit API's org.bukkit.entity.Entity. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity {
	Location getLocation();

	World getWorld();

	boolean teleport(Location location);

	int getEntityId();

	EntityType getType();

	Entity getPassenger();

	boolean setPassenger(Entity passenger);

	EntityDamageEvent getLastDamageCause();

	void setLastDamageCause(EntityDamageEvent event);

	void remove();

	boolean isDead();
}
