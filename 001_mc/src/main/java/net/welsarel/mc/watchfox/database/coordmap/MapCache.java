/*
 * Buffers events in a MapFragment subclass that starts empty with a ceiling of -1. removeEvent
 * pops the most recently stored entry as a CoordEvent, so CoordMapIndex drains the buffer last-in
 * first-out.
 */
package net.welsarel.mc.watchfox.database.coordmap;

import org.jetbrains.annotations.Nullable;

public class MapCache extends MapFragment {
    public MapCache() {
        write.lock();
        try {
            TABLE_CEILING = -1;
            length = 0;
            events = new int[0];
            x = new int[0];
            y = new byte[0];
            z = new int[0];
        } finally {
            write.unlock();
        }
    }

    @Nullable
    public CoordEvent removeEvent() {
        write.lock();
        try {
            if (length == 0) {
                return null;
            }
            // Only length shrinks; the backing arrays keep their size.
            length--;
            return new CoordEvent(events[length], x[length], y[length], z[length]);
        } finally {
            write.unlock();
        }
    }

    /**
     * Immutable copy of one popped entry, read field by field by CoordMapIndex.
     */
    public static class CoordEvent {
        public final int event;
        public final int x;
        public final byte y;
        public final int z;

        public CoordEvent(int event, int x, byte y, int z) {
            this.event = event;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
