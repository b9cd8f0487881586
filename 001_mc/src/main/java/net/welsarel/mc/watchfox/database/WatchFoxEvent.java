/*
 * Immutable record of one logged event whose world, plugin and player are held as
 * WatchFoxDatabaseHelper codes. getNumberedSimpleEvent turns those codes back into names through
 * the running plugin's helper, substituting empty strings for unknown codes, and
 * getDescriptiveEventtype pairs the event type with the plugin code.
 */
package net.welsarel.mc.watchfox.database;

import java.nio.charset.StandardCharsets;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.userinterface.NumberedSimpleEventImp;

import org.jetbrains.annotations.NotNull;

public final class WatchFoxEvent {

    public final int event;
    public final byte world; //reference to WatchFoxDatabaseHelper for translation
    public final int x;
    /**
     * Shifted down by 128 so heights 0 to 255 fit: a stored -64 stands for height 64.
     */
    public final byte y;
    public final int z;
    public final byte eventtype;
    public final short plugin; //reference to WatchFoxDatabaseHelper for translation
    public final int playerid; //reference to WatchFoxDatabaseHelper for translation
    public final long time;
    public final int itemtype;
    public final byte itemmeta;
    public final short rollback;
    /**
     * Stored as passed; the constructor does not copy the array.
     */
    public final byte[] miscdata; //may be a blob, json, plain text, etc.

    public WatchFoxEvent(int event, byte world, int x, byte y, int z,
                         byte eventtype, short plugin, int playerid,
                         long time, int itemtype, byte itemmeta,
                         short rollback, byte[] miscdata) {

        this.event = event;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.eventtype = eventtype;
        this.plugin = plugin;
        this.playerid = playerid;
        this.time = time;
        this.itemtype = itemtype;
        this.itemmeta = itemmeta;
        this.rollback = rollback;
        this.miscdata = miscdata;

    }

    @NotNull public NumberedSimpleEventImp getNumberedSimpleEvent() {

        // Relies on WatchFox.instance.db.helper being set when this is called.
        String worldstring = WatchFox.instance.db.helper.getWorldName(world);
        // Unknown codes become empty strings so the returned event carries no null names.
        if (worldstring == null) worldstring = "";

        String pluginstring = WatchFox.instance.db.helper.getPluginName(plugin);
        if (pluginstring == null) pluginstring = "";

        String playerstring = WatchFox.instance.db.helper.getPlayerName(playerid);
        if (playerstring == null) playerstring = "";

        //y is stored offset by -128 to fit in a byte
        return new NumberedSimpleEventImp(event, worldstring, x, y + 128, z, eventtype, pluginstring, playerstring, time, itemtype, itemmeta, miscdata);

    }

    @NotNull public SearchParameters.DescriptiveEventtype getDescriptiveEventtype() {

        return new SearchParameters.DescriptiveEventtype(eventtype, plugin);

    }

    /**
     * Decodes as UTF-8 whatever the data's actual format; a null array throws
     * NullPointerException.
     */
    @NotNull public String getMiscAsString() {

        return new String(miscdata, StandardCharsets.UTF_8);
    }
}
