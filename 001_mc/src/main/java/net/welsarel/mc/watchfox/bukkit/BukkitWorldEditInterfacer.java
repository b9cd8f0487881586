/*
 * Finds the WorldEdit plugin by name and passes the lookup to a new BukkitWorldEditActor, or
 * reports that WorldEdit is missing.
 */
package net.welsarel.mc.watchfox.bukkit;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import net.welsarel.mc.watchfox.interfacer.WorldEditInterfacer;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

public class BukkitWorldEditInterfacer implements WorldEditInterfacer {
    @Override
    @NotNull
    public WEIResult getVectors(String player) {
        WorldEditPlugin wep = (WorldEditPlugin) Bukkit.getPluginManager().getPlugin("WorldEdit");

        if (wep == null) {
            return new WEIResult(null, "WorldEdit is not enabled on this server");
        } else {
            // A fresh actor is made per call, so nothing is kept between lookups.
            return new BukkitWorldEditActor(player, wep).getVectors();
        }
    }
}
