/*
 * Holds the state of one rollback for its agents: who started it, the Runnable tasks they queue,
 * and stop reasons keyed by event type. Reasons from stopRollback are stored under currentevent,
 * so that field must name the event being rolled back when an agent calls it. runTasks passes the
 * queued tasks to interfacer.runSynchronously.
 */
package net.welsarel.mc.watchfox;

import java.util.Hashtable;
import java.util.LinkedList;

import net.welsarel.mc.watchfox.api.RollbackAgent;
import net.welsarel.mc.watchfox.database.SearchParameters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//Encapsulater for the appropriate functions.
public class RollbackManagerImp implements RollbackAgent.TaskingRollbackManager,RollbackAgent.StoppableRollbackManager
{
    @NotNull
    public final String initiator;
    
    @NotNull
    public final LinkedList<Runnable> tasks;
    
    @NotNull
    public final Hashtable<SearchParameters.DescriptiveEventtype,String> stoperrors;
    
    //The event type currently being rolled back; stop errors are recorded against it.
    @Nullable
    public SearchParameters.DescriptiveEventtype currentevent;
    
    public RollbackManagerImp(@NotNull String initiator)
    {
        currentevent=null;
        this.initiator=initiator;
        this.tasks=new LinkedList<Runnable>();
        this.stoperrors=new Hashtable<SearchParameters.DescriptiveEventtype,String>();
    }
    
    @Override
    @NotNull
    public String getInitiator()
    {
        return initiator;
    }

    @Override
    public void addTask(@Nullable Runnable task)
    {
        if(task==null)
            throw new NullPointerException();
        tasks.add(task);
    }
    
    public void runTasks()
    {
        // An empty queue makes no call at all.
        if(!tasks.isEmpty())
            WatchFox.instance.interfacer.runSynchronously(tasks, "A rollback task leaked an error");
    }

    @Override
    public void stopRollback(@Nullable String error)
    {
        // Hashtable rejects a null key, so both branches throw NullPointerException while
        // currentevent is unset. A null error still records a placeholder reason before throwing.
        if(error==null)
        {
            stoperrors.put(currentevent, "unknown. A reason was not specified. Please report this as a bug to the plugin author.");
            throw new NullPointerException();
        }
        stoperrors.put(currentevent, error);
    }
}
