/*
 * Turns a player's current WorldEdit selection, in the world the player stands in, into a list of
 * Bukkit blocks. getVectors reads the player's session from the plugin, checks that a selection
 * exists and is complete, then visits each block position in the region and looks up the block
 * there. Every outcome is packed into a WEIResult holding either the block list or an error
 * message.
 */
package net.welsarel.mc.myblock;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.bukkit.BukkitWorld;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.regions.Region;

import java.util.ArrayList;
import java.util.logging.Level;

import net.welsarel.mc.myblock.WorldEditInterfacer.WEIResult;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/*
This interface will not load without WorldEdit in the class path. Please make
sure this is only called if WorldEdit is there to be called!
 */
public class WorldEditActor {
    private final Player player;
    private final WorldEditPlugin wep;

    public WorldEditActor(Player player, WorldEditPlugin wep) {
        this.player = player;
        this.wep = wep;
    }

    public WEIResult getVectors() {
        try {
            LocalSession ls = wep.getSession(player);
            BukkitWorld playerworld = new BukkitWorld(player.getWorld());
            // An undefined selection returns early with a message and no list, so callers must
            // check error before reading vectors.
            if (!ls.isSelectionDefined(playerworld)) {
                return new WEIResult(null, "You do not have a WorldEdit selection defined in this world");
            }
            Region region;
            try {
                region = ls.getSelection(playerworld);
            } catch (IncompleteRegionException e) {
                return new WEIResult(null, "Your WorldEdit selection was incomplete");
            }
            ArrayList<Block> toreturn = new ArrayList<Block>();
            World world = playerworld.getWorld();
            // Iterating the region yields each block position inside it, so a 10 by 10 by 10
            // cuboid gives 1000 blocks.
            for (BlockVector victor : region) {
                toreturn.add(world.getBlockAt(victor.getBlockX(), victor.getBlockY(), victor.getBlockZ()));
            }
            return new WEIResult(toreturn, null);
        } catch (Exception e) {
            MyBlock.logger.log(Level.INFO, "There was an error communicating with WorldEdit", e);
            return new WEIResult(null, "There was an error communicating with WorldEdit");
        }
    }
}
