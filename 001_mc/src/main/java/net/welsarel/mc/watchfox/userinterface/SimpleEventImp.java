/*
 * An event that can name and describe itself by looking up its event type paired with its plugin's
 * id. Both lookups go through WatchFox.instance and its db helper, which must already be set up.
 */
package net.welsarel.mc.watchfox.userinterface;

import java.util.logging.Level;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.EventTranslator;
import net.welsarel.mc.watchfox.api.SimpleEvent;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.util.Util;

import org.jetbrains.annotations.Nullable;

public class SimpleEventImp extends SimpleEvent {
    public SimpleEventImp(String nworld, int nx, int ny, int nz, byte neventtype, String nplugin, String nplayer, long ntime, int nitemtype, byte nitemmeta, byte[] nmiscdata) {
        super(nworld, nx, ny, nz, neventtype, nplugin, nplayer, ntime, nitemtype, nitemmeta, nmiscdata);
    }

    @Nullable
    public String getPrimaryEventName() {
        return WatchFox.instance.apisupport.getEventName(new SearchParameters.DescriptiveEventtype(this.eventtype, WatchFox.instance.db.helper.getPluginID(this.plugin)));
    }
    @Nullable
    public String getEventDescription() {
        // Any failure yields null instead of an exception, whether the translator is missing or
        // translate throws.
        try {
            EventTranslator et = WatchFox.instance.apisupport.getTranslator(new SearchParameters.DescriptiveEventtype(this.eventtype, WatchFox.instance.db.helper.getPluginID(this.plugin)));
            if(et == null) {
                // Thrown only to jump to the outer catch.
                throw new Exception();
            }
            try {
                return Util.stripColor(et.translate(this));
            } catch(Throwable t) {
                // Logged so the plugin's error is recorded, then rethrown so the outer catch
                // returns null.
                WatchFox.instance.logger.log(Level.WARNING, new StringBuilder().append("Plugin \"").append(this.plugin).append("\" leaked an error in").append(" a translate call").toString(), t);
                throw t;
            }
        } catch(Throwable t) {
            return null;
        }
    }
}
