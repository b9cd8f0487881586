package net.welsarel.mc.watchfox;

import java.util.Enumeration;
import java.util.Hashtable;

import net.welsarel.mc.watchfox.api.EventTranslator;
import net.welsarel.mc.watchfox.api.RollbackAgent;
import net.welsarel.mc.watchfox.database.SearchParameters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//Acts as a container for all API-related variables in WatchFox.
public class APISupport
 {
    //Mapping of Non-case-sensative action names to event-codes.
    //All keys and values in this table are non-null
    @NotNull
    private final Hashtable<String,SearchParameters.DescriptiveEventtype> actions=new Hashtable<String,SearchParameters.DescriptiveEventtype>();
    
    //Mapping event codes to their primary action names.
    //All keys and values in this table are non-null
    @NotNull
    private final Hashtable<SearchParameters.DescriptiveEventtype,String> ractions=new Hashtable<SearchParameters.DescriptiveEventtype,String>();
    
    //Mapping of event-codes to their translators
    @NotNull
    private final Hashtable<SearchParameters.DescriptiveEventtype,EventTranslator> translators=new Hashtable<SearchParameters.DescriptiveEventtype,EventTranslator>();
    
    /**
     * Mapping of event codes to their rollback agents; each code holds at most one agent.
     */
    @NotNull
    private final Hashtable<SearchParameters.DescriptiveEventtype,RollbackAgent> agents=new Hashtable<SearchParameters.DescriptiveEventtype,RollbackAgent>();
    
    //Returns false if the name is already taken.
    public boolean registerName(String name,SearchParameters.DescriptiveEventtype det)
    {
        // Locking the table makes the check and the put one atomic step, because Hashtable
        // synchronizes on its own instance. Names should be lowercase, since getEvent lowercases
        // its lookup key.
        synchronized(actions)
        {
            if(actions.containsKey(name))
                return false;
            actions.put(name, det);
            return true;
        }
    }
    
    /**
     * Overwrites any earlier primary name for the same event code.
     */
    public void registerPrimaryName(String name,SearchParameters.DescriptiveEventtype det)
    {
        ractions.put(det, name);
    }
    
    public String[] getPrimaryEvents()
    {
        // Holding the table's lock keeps size and the enumeration consistent while copying. The
        // order follows the Hashtable, not the order of registration.
        synchronized(ractions)
        {
            String[] toreturn=new String[ractions.size()];
            int counter=0;
            for(Enumeration<String> e=ractions.elements();e.hasMoreElements();)
                toreturn[counter++]=e.nextElement();
            return toreturn;
        }
    }
    
    @Nullable
    public SearchParameters.DescriptiveEventtype getEvent(@NotNull String name)
    {
        return actions.get(name.toLowerCase());
    }
    
    @Nullable
    public String getEventName(SearchParameters.DescriptiveEventtype det)
    {
        return ractions.get(det);
    }
    
    /**
     * Returns false if the code already has a translator, and the first translator stays in place.
     */
    public boolean registerTranslator(SearchParameters.DescriptiveEventtype det,EventTranslator translator)
    {
        synchronized(translators)
        {
            if(translators.containsKey(det))
                return false;
            translators.put(det, translator);
            return true;
        }
    }
    
    //Gets the EventTranslator registered for an event type.
    @Nullable
    public EventTranslator getTranslator(SearchParameters.DescriptiveEventtype det)
    {
        return translators.get(det);
    }
    
    /**
     * Returns false if the code already has an agent, and the first agent stays in place.
     */
    public boolean registerRollbackAgent(SearchParameters.DescriptiveEventtype det,RollbackAgent agent)
    {
        synchronized(agents)
        {
            if(agents.containsKey(det))
                return false;
            agents.put(det,agent);
            return true;
        }
    }
    
    @Nullable
    public RollbackAgent getRollbackAgent(SearchParameters.DescriptiveEventtype det)
    {
        return agents.get(det);
    }
 }
