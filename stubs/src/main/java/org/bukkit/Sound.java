/* Stand-in for the Bukkit API's org.bukkit.Sound: the sounds the code names. */
package org.bukkit;

public enum Sound {
	DIG_STONE, STEP_STONE, DIG_WOOD, STEP_WOOD, DIG_GRAVEL, STEP_GRAVEL, DIG_GRASS, STEP_GRASS, DIG_WOOL, STEP_WOOL,
	DIG_SAND, STEP_SAND, DIG_SNOW, STEP_SNOW, STEP_LADDER, GLASS, ANVIL_LAND
}
