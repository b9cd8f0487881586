/*
 * Looks up the WorldEdit plugin by name and, if it is present, hands the player to a
 * WorldEditActor to read their selection as blocks.
 */
package net.welsarel.mc.myblock;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class WorldEditInterfacer {
    public static WEIResult getVectors(Player player) {
        WorldEditPlugin wep = (WorldEditPlugin) Bukkit.getPluginManager().getPlugin("WorldEdit");
        if (wep == null) return new WEIResult(null, "WorldEdit is not enabled on this server");
        WorldEditActor bwea = new WorldEditActor(player, wep);
        return bwea.getVectors();
    }

    /**
     * Each result built in this code sets exactly one of vectors and error and leaves the other
     * null.
     */
    public static class WEIResult {
        public final ArrayList<Block> vectors;
        public final String error;

        public WEIResult(ArrayList<Block> vectors, String error) {
            this.vectors = vectors;
            this.error = error;
        }
    }
}
