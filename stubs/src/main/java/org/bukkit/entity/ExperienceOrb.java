/* Stand-in for the Bukkit API's org.bukkit.entity.ExperienceOrb. */
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
	void setExperience(int value);
}
