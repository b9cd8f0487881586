/* Stand-in for WorldEdit's com.sk89q.worldedit.bukkit.WorldEditPlugin: the plug-in named WorldEdit (the stand-in
 * server registers it itself), with one session, and so one selection, per player. */
package com.sk89q.worldedit.bukkit;

import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.Vector;

public class WorldEditPlugin extends JavaPlugin {
	private final ConcurrentHashMap<String, LocalSession> sessions = new ConcurrentHashMap<>();

	public WorldEditPlugin() {
		super(new PluginDescriptionFile("WorldEdit", "1.0-stand-in", WorldEditPlugin.class.getName()), null);
	}

	public LocalSession getSession(Player player) {
		return sessions.computeIfAbsent(player.getName().toLowerCase(), k -> new LocalSession());
	}

	/**
	 * The stand-in's hook for the console: sets both corners of the player's selection, in the first corner's world.
	 */
	public void selectCorners(Player player, Location first, Location second) {
		LocalSession session = getSession(player);
		BukkitWorld world = new BukkitWorld(first.getWorld());
		session.selectCorner(world, 1, new Vector(first.getBlockX(), first.getBlockY(), first.getBlockZ()));
		session.selectCorner(world, 2, new Vector(second.getBlockX(), second.getBlockY(), second.getBlockZ()));
	}
}
