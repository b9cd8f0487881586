/*
 * Implements the registration and logging calls given to one plugin, keyed by its lowercased name.
 * Registration turns the plugin's code byte and database plugin ID into an event type, then
 * records names, translator and an optional rollback agent in the shared APISupport. Logging
 * checks its arguments and passes a time-stamped event to the database.
 */
package net.welsarel.mc.watchfox;

import java.nio.charset.StandardCharsets;

import net.welsarel.mc.watchfox.api.EventTranslator;
import net.welsarel.mc.watchfox.api.PluginToken;
import net.welsarel.mc.watchfox.api.RollbackAgent;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.userinterface.SimpleEventImp;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//This is the implementation of PluginToken, which gets passed out by WatchFox to Plugins.
public class PluginTokenImp implements PluginToken
{
    
    final public static byte[] EMPTY_ARRAY=new byte[0];
    
    final String plugin;
    
    public PluginTokenImp(@NotNull String plugin)
    {
        // Lowercased so the plugin ID lookup and the stored plugin name do not depend on
        // capitalisation.
        this.plugin=plugin.toLowerCase();
    }
    
    //Helper function
    private static boolean registerAction(@Nullable String[] names,@NotNull SearchParameters.DescriptiveEventtype det,boolean isBlockEvent,@Nullable EventTranslator translator)
    {
        if(names==null||translator==null)
            throw new NullPointerException();
        if(WatchFox.instance.isKILLED)
            throw new IllegalStateException();
        boolean passed=false;
        String primaryname=null;
        // Each name is lowercased and claimed; taken names are skipped and the first one claimed
        // becomes primary. For example, {Break, smash} with break already taken gives the primary
        // name smash. A null element throws after earlier names may already be registered.
        for(String name:names)
        {
            name=name.toLowerCase();
            if(WatchFox.instance.apisupport.registerName(name, det))
            {
                passed=true;
                if(primaryname==null)
                    primaryname=name;
            }
        }
        // When no name is claimed, nothing else is registered; otherwise the claimed names stay
        // even if the translator is refused below.
        if(!passed)
            return false;
        WatchFox.instance.apisupport.registerPrimaryName(primaryname, det);
        if(isBlockEvent)
            WatchFox.instance.wflogger.addToBlockEvents(primaryname);
        return WatchFox.instance.apisupport.registerTranslator(det,translator);
    }
    
    //Registers an action
    @Override
    public boolean registerAction(@Nullable String[] names,byte code,boolean isBlockEvent,@Nullable EventTranslator translator)
    {
        // The event type pairs the code with this plugin's ID, so two plugins can use the same
        // code byte.
        short pluginshort=WatchFox.instance.db.helper.getPluginID(plugin);
        SearchParameters.DescriptiveEventtype det=new SearchParameters.DescriptiveEventtype(code,pluginshort);
        return registerAction(names,det,isBlockEvent,translator);
    }
    
    //Registers an action, also adding the rollback agent
    @Override
    public boolean registerAction(@Nullable String[] names,byte code,boolean isBlockEvent,@Nullable EventTranslator translator,@Nullable RollbackAgent agent)
    {
        if(agent==null)
            throw new NullPointerException();
        short pluginshort=WatchFox.instance.db.helper.getPluginID(plugin);
        SearchParameters.DescriptiveEventtype det=new SearchParameters.DescriptiveEventtype(code,pluginshort);
        // Short-circuits: the agent is stored only when the action registration returned true.
        return registerAction(names,det,isBlockEvent,translator)&&WatchFox.instance.apisupport.registerRollbackAgent(det,agent);
    }
    
    //Logs an event
    @Override
    public void logEvent(@Nullable String world,int x,int y,int z,byte eventCode,@Nullable String player,int itemtype,byte itemmeta,@Nullable byte[] miscdata)
    {
        if(world==null||player==null||miscdata==null)
            throw new NullPointerException();
        if(WatchFox.instance.isKILLED)
            throw new IllegalStateException();
        // y must lie in 0 to 255 and misc data hold at most 65535 bytes, so y=256 or a 70000-byte
        // array is rejected. Player names are lowercased, world names are not, and the timestamp
        // is taken at this call.
        if(y>255||y<0||miscdata.length>65535)
            throw new IllegalArgumentException();
        WatchFox.instance.db.addEvent(new SimpleEventImp(world,x,y,z,eventCode,plugin,player.toLowerCase(),System.currentTimeMillis(),itemtype,itemmeta,miscdata));
    }
    
    @Override
    public void logEvent(@Nullable String world,int x,int y,int z,byte eventCode,@Nullable String player,int itemtype,byte itemmeta)
    {
        logEvent(world,x,y,z,eventCode,player,itemtype,itemmeta,EMPTY_ARRAY);
    }
    
    @Override
    public void logEvent(@Nullable String world,int x,int y,int z,byte eventCode,@Nullable String player,int itemtype,byte itemmeta,@Nullable String miscdata)
    {
        if(miscdata==null)
            throw new NullPointerException();
        // The byte limit applies after UTF-8 encoding: 30000 characters of three bytes each encode
        // to 90000 bytes and are rejected.
        logEvent(world,x,y,z,eventCode,player,itemtype,itemmeta,miscdata.getBytes(StandardCharsets.UTF_8));
    }
}
