/* Stand-in for WorldEdit's com.sk89q.worldedit.bukkit.BukkitWorld: a Bukkit world seen by WorldEdit. */
package com.sk89q.worldedit.bukkit;

import org.bukkit.World;

import com.sk89q.worldedit.LocalWorld;

public class BukkitWorld extends LocalWorld {
	private final World world;

	public BukkitWorld(World world) {
		this.world = world;
	}

	public World getWorld() {
		return world;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BukkitWorld && ((BukkitWorld) other).world.getName().equals(world.getName());
	}

	@Override
	public int hashCode() {
		return world.getName().hashCode();
	}
}
