/*
 * Runs tasks on a shared thread pool and can track their futures in caller-supplied sets. The
 * tracked variants add the future to the sets, then submit a second watcher task that waits for
 * it, logs any failure and removes it. runAsynchronously blocks the caller until the task is done,
 * while waitOnSet and killSet work on a snapshot of a set taken under its lock.
 */
package net.welsarel.mc.watchfox;

import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;

//Provides the functionality to run tasks asynchronously
public class Executor
{
    /**
     * Core size is the processor count plus five, e.g. 9 on a 4-processor machine. Because the
     * SynchronousQueue holds nothing and the maximum is unbounded, each task starts at once on an
     * idle or new thread, and threads beyond the core count end after one idle minute.
     */
    private final ThreadPoolExecutor executor=new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors()+5,Integer.MAX_VALUE,1,TimeUnit.MINUTES,new SynchronousQueue<Runnable>(),new ThreadFactory()
    {
        final SecurityManager sec=System.getSecurityManager();
        // Fixed once, when the executor is built: the security manager's group if one is
        // installed, otherwise the group of the thread creating the Executor.
        final ThreadGroup tgroup=sec==null? Thread.currentThread().getThreadGroup():sec.getThreadGroup();
        AtomicInteger counter=new AtomicInteger(1);

        @Override
        @NotNull
        public Thread newThread(Runnable r)
        {
            Thread t=new Thread(tgroup, r, "WatchFox worker thread-"+counter.getAndIncrement());
            // A new Thread inherits daemon status and priority from the thread that creates it, so
            // both are reset; non-daemon workers keep the JVM alive while they run.
            if(t.isDaemon())
                t.setDaemon(false);
            if(t.getPriority()!=Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    });
    
    /**
     * Returns {active, current pool size, largest pool size}, e.g. {2, 9, 12}.
     */
    public int[] getThreadData()
    {
        return new int[]{executor.getActiveCount(),executor.getPoolSize(),executor.getLargestPoolSize()};
    }
    
    public Future<?> invokeAsynchronously(Runnable task)
    {
        return executor.submit(task);
    }
    
    /**
     * The futures are discarded, so failures of these tasks are not logged here.
     */
    public void invokeAsynchronously(Iterable<Runnable> tasks)
    {
        for(Runnable task:tasks)
            invokeAsynchronously(task);
    }
    
    /**
     * The future is already in the set before the watcher starts, so waitOnSet or killSet can see
     * it at once. The watcher occupies a second pool thread until the task ends.
     */
    public Future<?> invokeAsynchronously(Runnable task,final Set<Future> set,final String errorMessage)
    {
        final Future temp=executor.submit(task);
        set.add(temp);
        invokeAsynchronously(new Runnable()
        {
            @Override
            public void run()
            {
                // An ExecutionException or a cancellation leaves the future done and ends the loop.
                // An interrupt is logged and the wait is retried.
                while(!temp.isDone())
                    try
                    {
                        temp.get();
                    }
                    catch(InterruptedException | ExecutionException e)
                    {
                        WatchFox.instance.logger.log(Level.WARNING, errorMessage, e);
                    }
                    catch(CancellationException e)
                    {
                        // A cancelled future is done too, so the loop ends and it is removed.
                    }
                // Reached after success, failure or cancellation, so each finished task is taken
                // out of the set.
                set.remove(temp);
            }
        });
        return temp;
    }
    
    /**
     * Like the single-set version, but one future goes into every set given, and the iterable is
     * walked again for removal.
     */
    public Future<?> invokeAsynchronously(Runnable task,final Iterable<Set<Future>> sets,final String errorMessage)
    {
        final Future temp=executor.submit(task);
        for(Set<Future> set:sets)
            set.add(temp);
        invokeAsynchronously(new Runnable()
        {
            @Override
            public void run()
            {
                while(!temp.isDone())
                    try
                    {
                        temp.get();
                    }
                    catch(InterruptedException | ExecutionException e)
                    {
                        WatchFox.instance.logger.log(Level.WARNING, errorMessage, e);
                    }
                    catch(CancellationException e)
                    {
                        // A cancelled future is done too, so the loop ends and it is removed.
                    }
                for(Set<Future> set:sets)
                    set.remove(temp);
            }
        });
        return temp;
    }
    
    //Make sure a task is allowed to finish.
    
    public void runAsynchronously(Runnable task,final String errorMessage)
    {
        // An interrupt during the wait is remembered instead of ending it, so the caller waits
        // until the task is done; the flag is restored afterwards. A failure is logged and not
        // rethrown.
        boolean interruptafter=false;
        Future temp=invokeAsynchronously(task);
        while(!temp.isDone())
            try
            {
                temp.get();
            }
            catch(InterruptedException e)
            {
                interruptafter=true;
            }
            catch(ExecutionException e)
            {
                WatchFox.instance.logger.log(Level.WARNING, errorMessage, e);
            }
        if(interruptafter)
            Thread.currentThread().interrupt();
    }
    
    public void runAsynchronously(Runnable task,final Set<Future> set,final String errorMessage)
    {
        boolean interruptafter=false;
        // Because the future is tracked in the set, killSet on that set cancels this task; the
        // cancellation ends the wait and is logged here.
        Future temp=invokeAsynchronously(task,set,errorMessage);
        while(!temp.isDone())
            try
            {
                temp.get();
            }
            catch(InterruptedException e)
            {
                interruptafter=true;
            }
            catch(ExecutionException | CancellationException e)
            {
                WatchFox.instance.logger.log(Level.WARNING, errorMessage, e);
            }
        if(interruptafter)
            Thread.currentThread().interrupt();
    }
    
    //Handy little function to provide protection against concurrent modification exceptions.
    public static void waitOnSet(Set<Future> set,boolean doInterrupt,String errorMessage)
    {
        boolean interruptafter=false;
        Future[] clone;
        synchronized(set)
        {
            clone=set.toArray(new Future[set.size()]);
        }
        // Cancelling first interrupts running tasks. A cancelled future reports done at once, so
        // the wait below skips it without logging, even while its thread is still finishing.
        if(doInterrupt)
            for(Future future:clone)
                future.cancel(true);
        // Futures added to the set after the snapshot are not waited for.
        for(Future future:clone)
            while(!future.isDone())
                try
                {
                    future.get();
                }
                catch(InterruptedException e)
                {
                    interruptafter=true;
                }
                catch(ExecutionException | CancellationException e)
                {
                    WatchFox.instance.logger.log(Level.WARNING, errorMessage, e);
                }
        if(interruptafter)
            Thread.currentThread().interrupt();
    }
    
    //Interupts all tasks in a set 
    public static void killSet(Set<Future> set)
    {
        Future[] clone;
        synchronized(set)
        {
            clone=set.toArray(new Future[set.size()]);
        }
        // Neither waits nor removes anything; each watcher removes its own future once that future
        // is done.
        for(Future future:clone)
            future.cancel(true);
    }
}
