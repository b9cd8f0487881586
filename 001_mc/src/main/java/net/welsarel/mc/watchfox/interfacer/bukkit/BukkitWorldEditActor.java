/*
 * Converts the named player's WorldEdit selection in their current world into a list of block
 * coordinates for search parameters. getVectors returns a WEIResult holding either the coordinates
 * or a message for the player, with the other part null. Missing player, missing selection and
 * incomplete selection each get their own message. Any other exception from WorldEdit is logged
 * and turned into a generic message.
 */
package net.welsarel.mc.watchfox.interfacer.bukkit;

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

/**
 * Reads a player's WorldEdit selection through WorldEdit's API.
 * 
 */
public class BukkitWorldEditActor {

	private final String player;
	private final WorldEditPlugin wep;

	public BukkitWorldEditActor(final String player, final WorldEditPlugin wep) {
		this.player = player;
		this.wep = wep;
	}

	public WorldEditInterfacer.WEIResult getVectors() {
		try {
			final Player bukkitplayer = Bukkit.getPlayerExact(player);
			if (bukkitplayer == null) {
				return new WorldEditInterfacer.WEIResult(null, "You must be a player to use a WorldEdit selection");
			}
			final LocalSession ls = wep.getSession(bukkitplayer);
			final LocalWorld playerworld = new BukkitWorld(bukkitplayer.getWorld());
			if (!ls.isSelectionDefined(playerworld)) {
				return new WorldEditInterfacer.WEIResult(null, "You do not have a WorldEdit selection defined in this world");
			}
			Region region;
			try {
				region = ls.getSelection(playerworld);
			} catch (final IncompleteRegionException e) {
				return new WorldEditInterfacer.WEIResult(null, "Your WorldEdit selection was incomplete");
			}

			final ArrayList<SearchParameters.ThreeDimCoord> toreturn = new ArrayList<SearchParameters.ThreeDimCoord>();
			// Visits every block inside the region, so the list is as large as the region's
			// volume, e.g. a 10 by 10 by 10 cuboid gives 1000 entries.
			for (final BlockVector vector : region) {
				// Y is shifted down by 128 to fit a signed byte: 0 becomes -128, 64 becomes -64
				// and 255 becomes 127.
				toreturn.add(new SearchParameters.ThreeDimCoord(vector.getBlockX(), (byte) (vector.getBlockY() - 128), vector.getBlockZ()));
			}
			return new WorldEditInterfacer.WEIResult(toreturn, null);
		} catch (final Exception e) {
			WatchFox.instance.logger.log(Level.INFO, "There was an error communicating with WorldEdit", e);
			return new WorldEditInterfacer.WEIResult(null, "There was an error communicating with WorldEdit");
		}
	}
}
