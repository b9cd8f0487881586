/* Stand-in for the Bukkit API's org.bukkit.block.CreatureSpawner. */
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends BlockState {
	EntityType getSpawnedType();

	void setSpawnedType(EntityType creatureType);

	String getCreatureTypeName();

	void setCreatureTypeByName(String creatureType);

	int getDelay();

	void setDelay(int delay);
}
