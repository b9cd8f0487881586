/*
 * A numbered event that can name and describe itself by looking up its event type paired with its
 * plugin's id. Both lookups go through WatchFox.instance, so that instance and its db helper must
 * be initialised before either method is called.
 */
package net.welsarel.mc.watchfox.userinterface;

import java.util.logging.Level;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.EventTranslator;
import net.welsarel.mc.watchfox.api.NumberedSimpleEvent;
import net.welsarel.mc.watchfox.api.SimpleEvent;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.util.Util;

import org.jetbrains.annotations.Nullable;

public class NumberedSimpleEventImp extends NumberedSimpleEvent {
    public NumberedSimpleEventImp(int i, String nworld, int nx, int ny, int nz, byte neventtype, String nplugin, String nplayer, long ntime, int nitemtype, byte nitemmeta, byte[] nmiscdata) {
        super(i, nworld, nx, ny, nz, neventtype, nplugin, nplayer, ntime, nitemtype, nitemmeta, nmiscdata);
    }
    public NumberedSimpleEventImp(int i, SimpleEvent se) {
        super(i, se.world, se.x, se.y, se.z, se.eventtype, se.plugin, se.player, se.time, se.itemtype, se.itemmeta, se.miscdata);
    }
    @Nullable
    public String getPrimaryEventName() {
        return WatchFox.instance.apisupport.getEventName(new SearchParameters.DescriptiveEventtype(this.eventtype, WatchFox.instance.db.helper.getPluginID(this.plugin)));
    }
    @Nullable
    public String getEventDescription() {
        // Every failure ends in the outer catch and yields null, whether the translator is missing
        // or translate throws, so callers get null rather than an exception.
        try {
            EventTranslator et = WatchFox.instance.apisupport.getTranslator(new SearchParameters.DescriptiveEventtype(this.eventtype, WatchFox.instance.db.helper.getPluginID(this.plugin)));
            if(et == null) {
                // Thrown only to jump to the outer catch, which returns null.
                throw new Exception();
            }
            try {
                // Colour codes are stripped from the translator's text before it is returned.
                return Util.stripColor(et.translate(this));
            } catch(Throwable t) {
                // The plugin's error is logged here so it is recorded, then rethrown so the outer
                // catch can turn it into null.
                WatchFox.instance.logger.log(Level.WARNING, new StringBuilder().append("Plugin \"").append(this.plugin).append("\" leaked an error in").append(" a translate call").toString(), t);
                throw t;
            }
        } catch(Throwable t) {
            return null;
        }
    }
}
