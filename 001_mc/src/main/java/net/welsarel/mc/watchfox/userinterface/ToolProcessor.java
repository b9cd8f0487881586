/*
 * Handles a click with the inspection tool on one block. It either starts a fresh search for that
 * block's history or, in append mode, adds the block to the user's current search. It then runs
 * the search through the database and stores the outcome as the user's session. Append mode needs
 * an existing session whose search covers the user's current world at most, and it rejects blocks
 * the search already covers. On success the session is sorted newest first and shown from page 1;
 * on failure the errors are sent in red.
 */
package net.welsarel.mc.watchfox.userinterface;

import java.util.Arrays;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.util.APIUtil;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.util.ChatFormatChars;
import net.welsarel.mc.watchfox.util.Util;

public class ToolProcessor implements Runnable {
    public ToolProcessor(String nuser, String nworld, int nx, int ny, int nz, boolean nappend) {
        this.user = nuser;
        this.world = nworld;
        this.x = nx;
        this.y = ny;
        this.z = nz;
        this.append = nappend;
    }
    final String user;
    final String world;
    final int x, y, z;
    /**
     * True extends the user's stored search instead of replacing it with a new one.
     */
    final boolean append;
    @Override
    public void run() {
        SearchParameters tosearch;
        if(append) {
            SearchParameters current = WatchFox.instance.uimanager.getSearchParameters(this.user);
            // Without a stored session there is nothing to extend, so the click is refused.
            if(current == null) {
                WatchFox.instance.interfacer.sendMessage(this.user, ChatFormatChars.RED + "You do not have a session to append to");
                return;
            }
            // No world filter means every world. The extended search is narrowed to this one
            // world, so the user is only warned, not refused.
            if(current.worlds == null || current.worlds.length == 0) {
                WatchFox.instance.interfacer.sendMessage(this.user, ChatFormatChars.YELLOW + "Warning: Your search is now restricted to your current world only");
            } else if(current.worlds.length > 1) {
                WatchFox.instance.interfacer.sendMessage(this.user, ChatFormatChars.RED + "You can only use the append feature if your search only searches your current world");
                return;
            } else if(current.worlds.length == 1 && current.worlds[0] != WatchFox.instance.db.helper.getWorldCode(this.world)) {
                WatchFox.instance.interfacer.sendMessage(this.user, ChatFormatChars.RED + "You can only use the append feature if your search only searches your current world");
                return;
            }
            // Heights are stored as signed bytes shifted by 128. For example, y 64 becomes -64 and
            // y 200 becomes 72, so heights 0 to 255 fit into -128 to 127.
            SearchParameters.ThreeDimCoord block = new SearchParameters.ThreeDimCoord(x, (byte) (y - 128), z);
            // contains relies on ThreeDimCoord's equals to find the same block already in the
            // list.
            if(current.threedcoords != null && Arrays.asList(current.threedcoords).contains(block)) {
                WatchFox.instance.interfacer.sendMessage(this.user, ChatFormatChars.RED + "Your search already includes this block");
                return;
            }
            // An entry with the same x and z is treated as already including this block at any
            // height.
            if(current.twodcoords != null && Arrays.asList(current.twodcoords).contains(new SearchParameters.TwoDimCoord(x, z))) {
                WatchFox.instance.interfacer.sendMessage(this.user, ChatFormatChars.RED + "Your search already includes this block");
                return;
            }
            // Copies every criterion of the current search except two: worlds, which is fixed to
            // the clicked world, and threedcoords, which gains the clicked block at its end.
            tosearch = new SearchParameters(current.ids, new byte[] {WatchFox.instance.db.helper.getWorldCode(this.world)}, current.twodcoords,
                                               APIUtil.concat(current.threedcoords, new SearchParameters.ThreeDimCoord[] {new SearchParameters.ThreeDimCoord(x, (byte) (y-128), z)}), current.events, current.plugins,
                                               current.players, current.timeranges, current.descitems, current.rawitemtypes, current.rollbacks, current.miscdatas,
                                               current.not_ids, current.not_worlds, current.not_twodcoords, current.not_threedcoords, current.not_events, current.not_plugins,
                                               current.not_players, current.not_timeranges, current.not_descitems, current.not_rawitemtypes, current.not_rollbacks, current.not_miscdatas);
            WatchFox.instance.interfacer.sendMessage(this.user, ChatFormatChars.GOLD + "Adding location (" + x + ',' + y + ',' + z + ") in \"" + world + "\" to your search");
        } else {
            // A fresh search filtered only by the clicked world and block; every other criterion
            // is null.
            tosearch = new SearchParameters(null, new byte[] {WatchFox.instance.db.helper.getWorldCode(world)}, null, new SearchParameters.ThreeDimCoord[]{new SearchParameters.ThreeDimCoord(x, (byte) (y-128), z)}, null, null,
                                            null, null, null, null, null, null, null,
                                            null, null, null, null, null, null, null,
                                            null, null, null, null);
            WatchFox.instance.interfacer.sendMessage(this.user, ChatFormatChars.GOLD + "Getting history of (" + x + ',' + y + ',' + z + ") in \"" + world + "\"");
        }
        SearchResult searchresult = WatchFox.instance.db.isolatedSearch(tosearch);
        // Success is signalled by a null errors array, and on this path results is read as
        // non-null.
        if(searchresult.errors == null) {
            WatchFox.instance.interfacer.sendMessage(this.user, ChatFormatChars.GREEN + "Search succeeded. " + searchresult.results.length + " events found.");
            // The session is stored even with zero results, so a later append has a search to
            // extend. Sorting and paging run only when there is something to show.
            WatchFox.instance.uimanager.putSearchSession(this.user, searchresult.results, searchresult.params);
            if(searchresult.results.length > 0) {
                // Sorting comes before page 1 is shown, so the first page holds the newest events.
                WatchFox.instance.uimanager.sortByTimeDesc(this.user);
                WatchFox.instance.uimanager.page(this.user, 1);
            }
        } else {
            WatchFox.instance.interfacer.sendMessage(this.user, ChatFormatChars.RED + "Search failed. Error(s):");
            Util.sendColoredMessages(this.user, ChatFormatChars.RED, searchresult.errors);
        }
    }

}
