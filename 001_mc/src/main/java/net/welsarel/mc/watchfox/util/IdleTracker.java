/*
 * Keeps a last-activity time in milliseconds for each key and hands out the key that has been idle
 * longest, meaning the one with the smallest stored time. Every method locks on the tracker
 * itself, so updates, removals and idle checks never interleave.
 */
package net.welsarel.mc.watchfox.util;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class IdleTracker<T> {
    /**
     * Values are changed in place by update instead of being replaced, so an existing key never
     * needs reinserting.
     */
    private final Map<T, MutableLong> idletimes;

    public IdleTracker() {
        this.idletimes = new HashMap<T, MutableLong>();
    }

    public synchronized void update(T name, long time) {
        if (idletimes.containsKey(name)) {
            idletimes.get(name).value = time;
        } else {
            idletimes.put(name, new MutableLong(time));
        }
    }

    public synchronized void update(T name) {
        update(name, System.currentTimeMillis());
    }

    /**
     * Returns and drops the key with the oldest time, or null when empty; if times are equal, the
     * first key met in map iteration order wins.
     */
    @Nullable
    public synchronized T remove() {
        @Nullable T name = null;
        long value = Long.MAX_VALUE;
        for (Map.Entry<T, MutableLong> temp : idletimes.entrySet()) {
            if (temp.getValue().value < value) {
                name = temp.getKey();
                value = temp.getValue().value;
            }
        }
        if (name != null) {
            idletimes.remove(name);
        }
        return name;
    }

    public synchronized void remove(T name) {
        idletimes.remove(name);
    }

    /**
     * True only when the oldest entry is more than the given number of seconds old; false when no
     * keys are tracked.
     */
    public synchronized boolean isTailIdle(int seconds) {
        @Nullable T name = null;
        long value = Long.MAX_VALUE;
        for (Map.Entry<T, MutableLong> temp : idletimes.entrySet()) {
            if (temp.getValue().value < value) {
                name = temp.getKey();
                value = temp.getValue().value;
            }
        }
        return name != null && System.currentTimeMillis() - idletimes.get(name).value > seconds * 1000;
    }
}
