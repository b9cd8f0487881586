/*
 * Routes event ids keyed by block coordinates into map fragments. An index turns an (x, z) pair
 * into a chunk location string, and the fragment cache for that location stores the event. A local
 * MapCache buffers events that a fragment refused or whose fragment is not cached. Refused
 * locations are queued and later split, and writeOut or reduceLoad then push buffered events back
 * into fragments. One read-write lock guards everything: adds and lookups share the read lock,
 * while splits, draining and writing take the write lock.
 */
package net.welsarel.mc.watchfox.database.coordmap;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.welsarel.mc.watchfox.api.util.APIUtil;
import net.welsarel.mc.watchfox.database.CorruptFileException;

import org.jetbrains.annotations.NotNull;

public class CoordMapIndex {
    private final String confdir;
    @NotNull
    private final CoordMapHelperIndex index;
    @NotNull
    private final CoordMapCache cache;
    @NotNull
    private final MapCache localcache;
    /**
     * Chunk locations whose fragment refused an event; synchronized because addEvent fills it
     * while holding only the shared read lock.
     */
    private final Set<String> tosplitset;

    /**
     * The write lock excludes every reader, so doSplits can iterate tosplitset without taking its
     * monitor.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock read = rwl.readLock();
    private final Lock write = rwl.writeLock();

    public CoordMapIndex(String confDir) throws IOException, CorruptFileException {
        write.lock();
        try {
            confdir = confDir; // Config dir
            cache = new CoordMapCache(confDir);
            localcache = new MapCache();
            tosplitset = Collections.synchronizedSet(new HashSet<String>());

            File findex = new File(confdir, "watchfox.wfmi");
            // An existing index is loaded from watchfox.wfmi; otherwise a fresh index is built and
            // the cache is populated.
            if (findex.exists()) {
                if (!findex.canRead()) {
                    throw new IOException(findex.getName() + " exists but cannot be read");
                }
                index = new CoordMapHelperIndex(findex);
            } else {
                index = new CoordMapHelperIndex();
                cache.populate();
            }
        } finally {
            write.unlock();
        }
    }

    public void addEvent(int event, int x, byte y, int z) throws IOException, CorruptFileException {
        boolean postsplit = false;
        read.lock();
        try {
            String chunkloc = index.get(x, z);

            if (cache.isCached(chunkloc)) {
                // A false return means the fragment took no more; the event is buffered and its
                // location queued for splitting.
                if (!cache.get(chunkloc).addEvent(event, x, y, z)) {
                    localcache.addEvent(event, x, y, z);
                    tosplitset.add(chunkloc);
                    if (localcache.getSize() > 200000) {
                        postsplit = true;
                    }
                }
            } else {
                localcache.addEvent(event, x, y, z);
                if (localcache.getSize() > 200000) {
                    postsplit = true;
                }
            }
        } finally {
            read.unlock();
        }
        // reduceLoad is called only after the read lock is released, because a
        // ReentrantReadWriteLock cannot upgrade a held read lock and the thread would block
        // forever.
        if (postsplit) {
            reduceLoad(0);
        }
    }

    @NotNull
    public int[] getEvents(int x, byte y, int z) throws IOException, CorruptFileException {
        read.lock();
        try {
            String chunkloc = index.get(x, z);
            // Buffered events for the same coordinate are appended, so events not yet moved into a
            // fragment are still returned.
            return APIUtil.concat(cache.get(chunkloc).getEvents(x, y, z), localcache.getEvents(x, y, z));
        } finally {
            read.unlock();
        }
    }

    @NotNull
    public int[] getEvents(int x, int z) throws IOException, CorruptFileException {
        read.lock();
        try {
            String chunkloc = index.get(x, z);
            return APIUtil.concat(cache.get(chunkloc).getEvents(x, z), localcache.getEvents(x, z));
        } finally {
            read.unlock();
        }
    }

    public void writeOut() throws IOException, CorruptFileException {
        write.lock();
        try {
            MapCache.CoordEvent event = localcache.removeEvent();
            // Events are popped from the buffer's end; a refused event is pushed back and its
            // location is split, so the next pop returns it again, now routed through the updated
            // index.
            while(event != null) {
                String chunkloc = index.get(event.x, event.z);
                if (!cache.get(chunkloc).addEvent(event.event, event.x, event.y, event.z)) {
                    localcache.addEvent(event.event, event.x, event.y, event.z);
                    tosplitset.add(chunkloc);
                    doSplits();
                }
                event = localcache.removeEvent();
            }

            // The index goes to watchfox.wfmi.new, not the watchfox.wfmi file the constructor
            // reads.
            if (index.needToWrite()) {
                File newIndexFile = new File(confdir, "watchfox.wfmi.new");
                if (newIndexFile.exists()) {
                    if (!newIndexFile.canWrite()) {
                        throw new IOException(newIndexFile.getName() + " exists but cannot be written to");
                    }
                }
                index.writeOut(newIndexFile);
            }

            cache.writeOut();
        } finally {
            write.unlock();
        }
    }

    public int getState() {
        read.lock();
        try {
            return cache.getSize();
        } finally {
            read.unlock();
        }
    }

    /**
     * Each queued fragment is split into four pieces, the index is split at the returned x and z,
     * and the cache swaps them in; calls from writeOut and reduceLoad re-enter the write lock they
     * already hold.
     */
    public void doSplits() throws IOException, CorruptFileException {
        write.lock();
        try {
            if (!tosplitset.isEmpty()) {
                for (String chunkloc : tosplitset) {
                    MapFragment.Split split = cache.get(chunkloc).split();
                    index.splitIndex(split.x, split.z);
                    cache.expand(chunkloc, split.mf1, split.mf2, split.mf3, split.mf4);
                }
                tosplitset.clear();
            }
        } finally {
            write.unlock();
        }
    }

    public void reduceLoad(int num) throws IOException, CorruptFileException {
        write.lock();
        try {
            doSplits();
            // Drains the buffer toward 50000 events: 200001 buffered gives 150001 iterations, but
            // a refused event is re-added while still using an iteration, so the buffer can stay
            // above 50000.
            if (localcache.getSize() > 50000) {
                int remove = localcache.getSize() - 50000;
                for (int i = 0; i < remove; i++) {
                    MapCache.CoordEvent event = localcache.removeEvent();
                    if (event == null) {
                        break;
                    }
                    String chunkloc = index.get(event.x, event.z);
                    if (!cache.get(chunkloc).addEvent(event.event, event.x, event.y, event.z)) {
                        localcache.addEvent(event.event, event.x, event.y, event.z);
                        tosplitset.add(chunkloc);
                        doSplits();
                    }
                }
            }
            cache.reduceLoad(num, 300);
        } finally {
            write.unlock();
        }
    }
}
