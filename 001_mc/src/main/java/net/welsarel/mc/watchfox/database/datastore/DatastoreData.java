package net.welsarel.mc.watchfox.database.datastore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import net.welsarel.mc.watchfox.database.CorruptFileException;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.database.WatchFoxEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//TODO: write a much better binary I/O section
/**
 * Data storage component to FlatFile. Stores the WatchFoxEvents from this segment.
 */
public class DatastoreData {
    /**
     * Fixed capacity of every segment, 262144 (2^18) events; all column arrays are allocated at
     * this size whatever the file holds, and DatastoreIndex divides event numbers by it.
     */
    public static final int SIZE = 262144;

    /**
     * Number of filled slots; entries at index 0 to length-1 are valid in every column array, and
     * addEvent only ever appends at this index.
     */
    private int length;
    /**
     * Event numbers, kept in ascending order by appending; getEvent and applyRollback
     * binary-search this column, so an out-of-order add would make lookups miss.
     */
    private final int[] events;
    private final byte[] world;
    private final int[] x;
    private final byte[] y;
    private final int[] z;
    private final byte[] eventtype;
    private final short[] plugin;
    private final int[] playerid;
    private final long[] times;
    private final int[] itemtype;
    private final byte[] itemmeta;
    private final short[] rollback;
    /**
     * Variable-length payload per event; the file format stores each length as a signed short
     * offset by 32768, so a payload must be 0 to 65535 bytes long.
     */
    private final byte[][] miscdata;

    /**
     * Dirty flag, set by every mutation and cleared only after a successful writeOut.
     */
    private volatile boolean needToWrite = false;

    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock read = rwl.readLock();
    private final Lock write = rwl.writeLock();

    /**
     * Creates an empty data.
     */
    public DatastoreData() {
        write.lock();
        try {
            length = 0;
            //INIT ALL THE ARRAYS
            events = new int[SIZE];
            world = new byte[SIZE];
            x = new int[SIZE];
            y = new byte[SIZE];
            z = new int[SIZE];
            eventtype = new byte[SIZE];
            plugin = new short[SIZE];
            playerid = new int[SIZE];
            times = new long[SIZE];
            itemtype = new int[SIZE];
            itemmeta = new byte[SIZE];
            rollback = new short[SIZE];
            miscdata = new byte[SIZE][];

            needToWrite = true;
        } finally {
            write.unlock();
        }
    }

    /**
     * Load a data from the file.
     *
     * @param file The data to load
     * @throws IOException          if the file cannot be opened
     * @throws CorruptFileException if the file does not unzip properly, or is shorter than expected
     */
    public DatastoreData(File file) throws IOException, CorruptFileException {
        write.lock();
        try {
            //decompress the data segment
            Inflater inf = new Inflater();
            // The Inflater is held separately so its Adler-32 of the decompressed bytes can be
            // compared with the trailer written by writeOut.
            try (DataInputStream in = new DataInputStream(new InflaterInputStream(new FileInputStream(file), inf, 65536))) {
                //restore length
                length = in.readInt();

                //load all the arrays
                int i;//array access
                // Columns are read one whole column at a time in the same order writeOut writes
                // them; changing either order breaks reading of existing files.
                events = new int[SIZE];
                for (i = 0; i < length; i++)
                    events[i] = in.readInt();
                world = new byte[SIZE];
                for (i = 0; i < length; i++)
                    world[i] = in.readByte();
                x = new int[SIZE];
                for (i = 0; i < length; i++)
                    x[i] = in.readInt();
                y = new byte[SIZE];
                for (i = 0; i < length; i++)
                    y[i] = in.readByte();
                z = new int[SIZE];
                for (i = 0; i < length; i++)
                    z[i] = in.readInt();
                eventtype = new byte[SIZE];
                for (i = 0; i < length; i++)
                    eventtype[i] = in.readByte();
                plugin = new short[SIZE];
                for (i = 0; i < length; i++)
                    plugin[i] = in.readShort();
                playerid = new int[SIZE];
                for (i = 0; i < length; i++)
                    playerid[i] = in.readInt();
                times = new long[SIZE];
                for (i = 0; i < length; i++)
                    times[i] = in.readLong();
                itemtype = new int[SIZE];
                for (i = 0; i < length; i++)
                    itemtype[i] = in.readInt();
                itemmeta = new byte[SIZE];
                for (i = 0; i < length; i++)
                    itemmeta[i] = in.readByte();
                rollback = new short[SIZE];
                for (i = 0; i < length; i++)
                    rollback[i] = in.readShort();
                miscdata = new byte[SIZE][];
                for (i = 0; i < length; i++) {
                    // Undoes the -32768 offset from writeOut: a stored short of -32768 gives 0
                    // bytes, 32767 gives 65535.
                    int arlength = in.readShort() + 32768;
                    miscdata[i] = new byte[arlength];
                    in.readFully(miscdata[i]);
                }

                //check that we have a valid stream
                if (inf.getAdler() != in.readInt())
                    throw new CorruptFileException();
            } catch (EOFException | ZipException | ArrayIndexOutOfBoundsException | NegativeArraySizeException ex) {
                //first catch exceptions relating to a corrupt file
                throw new CorruptFileException();
            } finally {
                inf.end();
            }
        } finally {
            write.unlock();
        }
    }

    /**
     * Gets a particular event.
     *
     * @param eventnum The event required
     * @return The event, or null if not found.
     */
    @Nullable
    public WatchFoxEvent getEvent(int eventnum) {
        read.lock();
        try {
            // Early exit when empty; binarySearch over an empty range would also return a negative
            // value.
            if (length == 0) return null;

            // Only the first length entries are searched because the unused tail is zeros and
            // would break the sort order.
            int pos = Arrays.binarySearch(events, 0, length, eventnum);

            if (pos < 0)
                return null;

            return new WatchFoxEvent(
                    events[pos], world[pos], x[pos], y[pos],
                    z[pos], eventtype[pos], plugin[pos], playerid[pos],
                    times[pos], itemtype[pos], itemmeta[pos],
                    rollback[pos], miscdata[pos]
            );
        } finally {
            read.unlock();
        }
    }

    /**
     * Sets the rollback status of an event.
     *
     * @param eventNum The event being affected
     * @param rollbackCode The rollback status to set
     * @return success if the event is found, no success if not found.
     */
    public boolean applyRollback(int eventNum, short rollbackCode) {
        write.lock();
        try {
            if (length == 0) return false;

            int pos = Arrays.binarySearch(events, 0, length, eventNum);

            //if event not found, then return false
            if (pos < 0) {
                return false;
            }

            // Marked dirty before the change so a writer holding the read lock cannot interleave;
            // the write lock already excludes writeOut.
            needToWrite = true;
            rollback[pos] = rollbackCode;
            return true;
        } finally {
            write.unlock();
        }
    }


    /**
     * Gets all events in this file.
     *
     * @return The WatchFoxEvents from this file
     */
    @NotNull
    public WatchFoxEvent[] getAll() {
        read.lock();
        try {
            WatchFoxEvent[] result = new WatchFoxEvent[length];

            for (int i = 0; i < result.length; i++) {
                result[i] = new WatchFoxEvent(
                        events[i], world[i], x[i], y[i],
                        z[i], eventtype[i], plugin[i], playerid[i],
                        times[i], itemtype[i], itemmeta[i],
                        rollback[i], miscdata[i]
                );
            }

            return result;
        } finally {
            read.unlock();
        }
    }

    /**
     * Searches the file for events that match the provided search criterion.
     *
     * @return all matching events
     */
    @NotNull
    public WatchFoxEvent[] search(@NotNull SearchParameters params) {
        read.lock();
        try {
            LinkedList<WatchFoxEvent> accumulator = new LinkedList<WatchFoxEvent>();

            for (int i = 0; i < length; i++) {
                WatchFoxEvent wfe = new WatchFoxEvent(
                        events[i], world[i], x[i], y[i],
                        z[i], eventtype[i], plugin[i], playerid[i],
                        times[i], itemtype[i], itemmeta[i],
                        rollback[i], miscdata[i]
                );
                if (params.doesMatch(wfe)) {
                    accumulator.add(wfe);
                }
            }

            WatchFoxEvent[] result = new WatchFoxEvent[accumulator.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = accumulator.removeFirst();

            return result;
        } finally {
            read.unlock();
        }
    }

    /**
     * Searches the file for events that match the provided search criterion.
     *
     * @return the positions within this data of all matching events
     */
    @NotNull
    public int[] searchID(@NotNull SearchParameters params) {
        read.lock();
        try {
            LinkedList<Integer> accumulator = new LinkedList<Integer>();

            for (int i = 0; i < length; i++) {
                if (params.doesMatch(new WatchFoxEvent(
                        events[i], world[i], x[i], y[i],
                        z[i], eventtype[i], plugin[i], playerid[i],
                        times[i], itemtype[i], itemmeta[i],
                        rollback[i], miscdata[i]
                ))) {
                    accumulator.add(i);
                }
            }

            int[] result = new int[accumulator.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = accumulator.removeFirst();

            return result;
        } finally {
            read.unlock();
        }
    }

    /**
     * Adds an event to the data.
     *
     * @return success if the event was actually added (i.e. this data was not full)
     */
    public boolean addEvent(
            int eventNum, byte worldNum, int xval, byte yval, int zval,
            byte eventType, short pluginNum, int playerID, long time,
            int itemType, byte itemMeta, short rollbackStatus,
            byte[] miscData) {
        write.lock();
        try {
            // A full segment refuses the event instead of growing; the caller is expected to start
            // a new node.
            if (length == SIZE) //no room!
                return false;

            needToWrite = true;

            events[length] = eventNum;
            world[length] = worldNum;
            x[length] = xval;
            y[length] = yval;
            z[length] = zval;
            eventtype[length] = eventType;
            plugin[length] = pluginNum;
            playerid[length] = playerID;
            times[length] = time;
            itemtype[length] = itemType;
            itemmeta[length] = itemMeta;
            rollback[length] = rollbackStatus;
            // The post-increment publishes the new row only after every column has been filled.
            miscdata[length++] = miscData;

            return true;
        } finally {
            write.unlock();
        }
    }

    /**
     * @return if this this class needs to be written out.
     */
    public boolean needToWrite() {
        // Takes the write lock rather than the read lock, so this blocks while writeOut holds the
        // read lock and sees needToWrite only after a write finishes.
        write.lock();
        try {
            return needToWrite;
        } finally {
            write.unlock();
        }
    }

    /**
     * Writes this data to a given location.
     *
     * @param file The location to write the data.
     * @throws IOException if the file could not be written to.
     */
    public void writeOut(File file) throws IOException {
        // A read lock suffices because the arrays are only read; it still blocks addEvent and
        // applyRollback for the whole write.
        read.lock();
        try {
            // BEST_SPEED favours fast saves over smaller files; the reader does not depend on the
            // level.
            Deflater def = new Deflater(Deflater.BEST_SPEED);
            try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(file), def, 65536))) {
                out.writeInt(length);

                int i;//array access
                for (i = 0; i < length; i++)
                    out.writeInt(events[i]);
                for (i = 0; i < length; i++)
                    out.writeByte(world[i]);
                for (i = 0; i < length; i++)
                    out.writeInt(x[i]);
                for (i = 0; i < length; i++)
                    out.writeByte(y[i]);
                for (i = 0; i < length; i++)
                    out.writeInt(z[i]);
                for (i = 0; i < length; i++)
                    out.writeByte(eventtype[i]);
                for (i = 0; i < length; i++)
                    out.writeShort(plugin[i]);
                for (i = 0; i < length; i++)
                    out.writeInt(playerid[i]);
                for (i = 0; i < length; i++)
                    out.writeLong(times[i]);
                for (i = 0; i < length; i++)
                    out.writeInt(itemtype[i]);
                for (i = 0; i < length; i++)
                    out.writeByte(itemmeta[i]);
                for (i = 0; i < length; i++)
                    out.writeShort(rollback[i]);

                for (i = 0; i < length; i++) {
                    // Offset by -32768 so lengths 0 to 65535 fit the signed short; a longer
                    // payload would be truncated in the length field and corrupt the file.
                    out.writeShort(miscdata[i].length - 32768);
                    out.write(miscdata[i]);
                }

                // Adler-32 of the uncompressed bytes written so far, appended inside the
                // compressed stream as the integrity trailer checked on load.
                out.writeInt(def.getAdler());
            } finally {
                def.end();
            }

            // Cleared only after the stream closed without exception, so a failed write leaves the
            // data marked dirty.
            needToWrite = false;
        } finally {
            read.unlock();
        }
    }
}
