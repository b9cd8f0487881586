/*
 * Looks up the WorldEdit plugin by name and hands the selection lookup to a fresh
 * BukkitWorldEditActor, or returns an error message when no such plugin is loaded.
 */
package net.welsarel.mc.watchfox.interfacer.bukkit;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import net.welsarel.mc.watchfox.interfacer.WorldEditInterfacer;

import org.bukkit.Bukkit;

/**
 * Bukkit compatible {@link WorldEditInterfacer}.
 * 
 */
public class BukkitWorldEditInterfacer implements WorldEditInterfacer {

	public WEIResult getVectors(final String player) {
		// Whatever plugin is registered as "WorldEdit" is cast to WorldEditPlugin.
		final WorldEditPlugin wep = (WorldEditPlugin) Bukkit.getPluginManager().getPlugin("WorldEdit");
		if (wep == null) {
			return new WEIResult(null, "WorldEdit is not enabled on this server");
		}
		return new BukkitWorldEditActor(player, wep).getVectors();
	}
}
