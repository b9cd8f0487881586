/*
 * Turns an online player's WorldEdit selection in their current world into a list of block
 * coordinates, or into a message saying why it could not. getVectors checks the player, the
 * selection and its completeness in turn, and returns early with a message at the first step that
 * fails. Each result it returns holds either coordinates or a message, with the other left null.
 * Any other exception is logged and reported as a generic message.
 */
package net.welsarel.mc.watchfox.bukkit;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.LocalWorld;
import com.sk89q.worldedit.bukkit.BukkitWorld;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.regions.Region;

import java.util.ArrayList;
import java.util.logging.Level;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.interfacer.WorldEditInterfacer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class BukkitWorldEditActor {

    /**
     * The exact player name; it is looked up again on every getVectors call, so the player must be
     * online at that moment.
     */
    private final String player;
    private final WorldEditPlugin wep;

    public BukkitWorldEditActor(String player, WorldEditPlugin wep) {
        this.player = player;
        this.wep = wep;
    }

    @NotNull
    public WorldEditInterfacer.WEIResult getVectors() {
        try {
            Player bukkitplayer = Bukkit.getPlayerExact(this.player);
            // Null means no online player has exactly this name, which is also the case for
            // console senders.
            if (bukkitplayer == null) {
                return new WorldEditInterfacer.WEIResult(null, "You must be a player to use a WorldEdit selection");
            }
            LocalSession ls = this.wep.getSession(bukkitplayer);
            LocalWorld playerworld = new BukkitWorld(bukkitplayer.getWorld());

            // Checked first so that having no selection gets its own message, apart from an
            // incomplete one.
            if (!ls.isSelectionDefined(playerworld)) {
                return new WorldEditInterfacer.WEIResult(null, "You do not have a WorldEdit selection defined in this world");
            }

            Region region;
            try {
                region = ls.getSelection(playerworld);
            } catch (IncompleteRegionException e) {
                return new WorldEditInterfacer.WEIResult(null, "Your WorldEdit selection was incomplete");
            }

            ArrayList<SearchParameters.ThreeDimCoord> toreturn = new ArrayList<>();

            for (BlockVector vector : region) {
                // Every block is listed, so list size equals selection volume. Y 0 becomes -128
                // and Y 255 becomes 127; only 0 to 255 map one-to-one.
                //Y is stored as a signed byte, offset by 128
                toreturn.add(new SearchParameters.ThreeDimCoord(vector.getBlockX(), (byte) (vector.getBlockY() - 128), vector.getBlockZ()));
            }

            return new WorldEditInterfacer.WEIResult(toreturn, null);
        } catch (Exception e) {
            // The stack trace goes only to the log; the caller gets just the generic text.
            WatchFox.instance.logger.log(Level.INFO, "There was an error communicating with WorldEdit", e);
            return new WorldEditInterfacer.WEIResult(null, "There was an error communicating with WorldEdit");
        }
    }
}
