package net.welsarel.mc.watchfox.util;

import java.util.HashSet;
import java.util.Set;

public class Locker {
    private final Set<String> locks;
    private boolean lockdown = false;

    public Locker() {
        this.locks = new HashSet<String>();
    }

    //blocks until the lock is achieved
    //does not differentiate who is locking, you must do that yourself

    public synchronized void lock(String name)
    {
        // Interrupts are remembered and re-raised only after the lock is taken, so the caller
        // never leaves without it.
        boolean interruptafter = false;
        // Lockdown blocks new locks even for names not held, so a pending lockdown cannot be
        // starved.
        while(lockdown || locks.contains(name))
        {
            try
            {
                wait();
            }
            catch(InterruptedException e)
            {
                interruptafter = true;
            }
        }
        locks.add(name);
        if(interruptafter)
        {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void unlock(String name)
    {
        // Wakes every waiter because lock and lockdown callers share one monitor and wait on
        // different conditions.
        locks.remove(name);
        notifyAll();
    }

    // blocks until all locks are released, which includes the lockdown request
    // once locked down, lock(str) blocks until unlockdown() is called

    public synchronized void lockdown()
    {
        boolean interruptafter = false;
        // Only one lockdown at a time; a second caller waits until unlockdown.
        while(lockdown)
        {
            try
            {
                wait();
            }
            catch(InterruptedException e)
            {
                interruptafter = true;
            }
        }
        // The flag is set before draining so no new lock can begin while existing ones finish.
        lockdown = true;
        while(!locks.isEmpty())
        {
            try
            {
                wait();
            }
            catch(InterruptedException e)
            {
                interruptafter = true;
            }
        }
        if(interruptafter)
        {
            Thread.currentThread().interrupt();
        }
    }

    // lifts the lockdown and wakes all waiting threads

    public synchronized void unlockdown()
    {
        lockdown = false;
        notifyAll();
    }
}
