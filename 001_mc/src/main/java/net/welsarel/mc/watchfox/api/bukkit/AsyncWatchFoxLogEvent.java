package net.welsarel.mc.watchfox.api.bukkit;

import net.welsarel.mc.watchfox.api.SimpleEvent;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired for every event stored in the WatchFox database. It is asynchronous: it is called from a
 * WatchFox worker thread, never from the server's main thread.
 */
public class AsyncWatchFoxLogEvent extends Event {

    /**
     * One list for every instance of this class, which is what both getHandlers and getHandlerList
     * must return.
     */
    private static final HandlerList handlers = new HandlerList();

    /**
     * The event just stored.
     */
    public final SimpleEvent event;

    public AsyncWatchFoxLogEvent(final SimpleEvent event) {
        // true marks the event as asynchronous. Bukkit refuses to fire an asynchronous event from
        // the main thread.
        super(true);
        this.event = event;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Bukkit looks this up by reflection when listeners are registered.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }

}
