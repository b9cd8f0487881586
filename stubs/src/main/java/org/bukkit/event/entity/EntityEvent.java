/* Stand-in for the Bukkit API's org.bukkit.event.entity.EntityEvent. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {
	protected Entity entity;

	public EntityEvent(final Entity what) {
		entity = what;
	}

	public Entity getEntity() {
		return entity;
	}
}
