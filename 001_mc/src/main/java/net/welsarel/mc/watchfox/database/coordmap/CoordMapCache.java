package net.welsarel.mc.watchfox.database.coordmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.welsarel.mc.watchfox.database.CorruptFileException;
import net.welsarel.mc.watchfox.util.IdleTracker;

import org.jetbrains.annotations.NotNull;

/**
 * Caches MapFragments keyed by fragment index. On disk each fragment is dir/index.wfmf, with a
 * newer copy in .wfmf.new and a split marker in .wfmf.flag. All access to data goes through the
 * read/write lock.
 */
public class CoordMapCache {

    private final String dir; //Path to location on disk

    @NotNull private final Map<String, MapFragment> data;
    @NotNull private final IdleTracker<String> idle;

    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock read = rwl.readLock();
    private final Lock write = rwl.writeLock();

    //Initialize a new CoordMapCache
    public CoordMapCache(String dir) {

        this.dir = dir;

        data = new HashMap<>();

        idle = new IdleTracker<>();

    }

    public boolean isCached(String index) {
        //Read if a requested fragment is cached

        read.lock();

        try {

            return data.containsKey(index);

        } finally {

            read.unlock();

        }

    }

    public MapFragment get(String index) throws IOException, CorruptFileException {
        //Return a requested fragment. Loads from disk if required.
        //Throws CorruptFileException if it can't be found

        read.lock();

        if (data.containsKey(index)) {

            try {

                idle.update(index);

                return data.get(index);

            } finally {

                read.unlock();

            }

        } else {

            // A ReentrantReadWriteLock cannot upgrade read to write, so the read lock must be
            // released first or this thread would deadlock.
            read.unlock();

            write.lock();

            // Another thread may have loaded the fragment between the unlock and the lock, so
            // check again.
            if (data.containsKey(index)) {

                try {

                    idle.update(index);

                    return data.get(index);

                } finally {

                    write.unlock();

                }

            } else {

                try {

                    // .wfmf.new is what writeOut produces, so it is preferred over the plain
                    // .wfmf.
                    File file = new File(dir, index + ".wfmf.new");

                    if (!file.exists()) {

                        file = new File(dir, index + ".wfmf");

                        // A missing fragment is reported as CorruptFileException, not as
                        // FileNotFound.
                        if (!file.exists()) throw new CorruptFileException();

                    }

                    if (!file.canRead()) throw new IOException(file.getName() + " exists but cannot be read");

                    data.put(index, new MapFragment(file));
                    idle.update(index);

                    return data.get(index);

                } finally {

                    write.unlock();

                }

            }
        }

    }

    public void populate() {
        //Populate the fragment cache with a single fragment.
        //Should only be called when creating a fragment cache db from scratch.

        write.lock();

        try {

            // "1" is the id CoordMapHelperIndex.get returns for every coordinate while the index
            // is empty.
            idle.update("1");

            data.put("1", new MapFragment());

        } finally {

            write.unlock();

        }

    }

    public void expand(String index, MapFragment mf1, MapFragment mf2, MapFragment mf3, MapFragment mf4) throws IOException {
        //Remove a fragment, replacing it with the given four MapFragments.
        //Leaves a .flag file on disk marking the split.

        write.lock();

        try {

            idle.remove(index);
            data.remove(index);

            File flag = new File(dir, index + ".wfmf.flag");

            try (FileOutputStream out = new FileOutputStream(flag)) {

                //Do nothing. The .wfmf.flag is intentionally zero bytes.

            }

            // Child ids are the parent id plus a quadrant digit 1-4, matching
            // CoordMapHelperHelperIndex.get. For example, "13" becomes "131" through "134".
            data.put(index + '1', mf1);
            data.put(index + '2', mf2);
            data.put(index + '3', mf3);
            data.put(index + '4', mf4);
            idle.update(index + '1');
            idle.update(index + '2');
            idle.update(index + '3');
            idle.update(index + '4');

        } finally {

            write.unlock();

        }
    }

    public int getSize() {
        //Return the number of currently loaded MapFragments

        read.lock();

        try {

            return data.size();

        } finally {

            read.unlock();

        }

    }

    public void writeOut() throws IOException {
        //Write out any MapFragments in memory which need to be written out.

        read.lock();

        try {

            for (Map.Entry<String, MapFragment> entry : data.entrySet()) {

                if (entry.getValue().needToWrite()) {

                    File file = new File(dir, entry.getKey() + ".wfmf.new");

                    // The first unwritable file stops the pass, and later dirty fragments stay
                    // unwritten.
                    if (file.exists() && !file.canWrite()) throw new IOException(file.getName() + " exists but cannot be written to");

                    entry.getValue().writeOut(file);

                }

            }

        } finally {

            read.unlock();

        }

    }

    /**
     * First evicts every index idle longer than idleSeconds, then takes more from the tracker
     * until num have gone in total. For example, num=5 with 3 idle removes 2 more. Dirty fragments
     * are written before they are dropped.
     */
    public void reduceLoad(int num, int idleSeconds) throws IOException {
        //Reduce the number of loaded MapFragments if there's too many in memory.
        //Removes at least num MapFragments (more if they are idle enough)

        write.lock();

        int count = 0;

        try {

            while (idle.isTailIdle(idleSeconds)) {

                String idleIndex = idle.remove();

                // Assumes every index in the tracker is also in data.
                if (data.get(idleIndex).needToWrite()) {

                    File file = new File(dir, idleIndex + ".wfmf.new");

                    if (file.exists() && !file.canWrite()) throw new IOException(file.getName() + " exists but cannot be written to");

                    data.get(idleIndex).writeOut(file);

                }

                data.remove(idleIndex);

                count++;

            }

            // count is only raised by the idle loop above, so this runs num - count times, or not
            // at all once count >= num.
            for (int i = 0; i < num - count; i++) {

                String idleIndex = idle.remove();

                // null means the tracker is empty, so there is nothing left to evict.
                if (idleIndex == null) break;

                if (data.get(idleIndex).needToWrite()) {

                    File file = new File(dir, idleIndex + ".wfmf.new");

                    if (file.exists() && !file.canWrite()) throw new IOException(file.getName() + " exists but cannot be written to");

                    data.get(idleIndex).writeOut(file);

                }

                data.remove(idleIndex);

            }

        } finally {

            write.unlock();

        }

    }

}
