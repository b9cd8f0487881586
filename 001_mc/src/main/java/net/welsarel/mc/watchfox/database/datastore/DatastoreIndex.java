package net.welsarel.mc.watchfox.database.datastore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import net.welsarel.mc.watchfox.database.CorruptFileException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Index of WatchFox's datastore: tracks the number of data segments and the most recent event.
 */

public class DatastoreIndex {
    //GLOBAL VARIABLES

    /**
     * The number of defined data segments.
     */
    private int count;

    /**
     * The most recent event.
     */
    private int event;

    /**
     * Dirty flag, set by addNode and getAndIncEvent and cleared only after a successful writeOut.
     */
    private volatile boolean needToWrite = false;

    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock read = rwl.readLock();
    private final Lock write = rwl.writeLock();

    //CONSTRUCTORS/DESTRUCTORS/HOOKS/INIT

    /**
     * Default constructor. Creates an empty index
     */
    public DatastoreIndex() {
        write.lock();
        try {
            this.count = 0;
            this.event = 0;
            needToWrite = true;
        } finally {
            write.unlock();
        }
    }

    /**
     * Loads an index from a file.
     *
     * @param file The index file
     * @throws IOException          if the file cannot be read (e.g. IO Error)
     * @throws CorruptFileException if the file does not inflate (e.g. manual messing or truncation)
     */
    public DatastoreIndex(File file) throws IOException, CorruptFileException {
        write.lock();
        try {
            Inflater inf = new Inflater();
            // The Inflater is kept so its Adler-32 of the two decompressed ints can be checked
            // against the trailer.
            try (DataInputStream in = new DataInputStream(new InflaterInputStream(new FileInputStream(file), inf))) {

                count = in.readInt();
                event = in.readInt();
                // A mismatch means the contents changed without the checksum being updated.
                if (inf.getAdler() != in.readInt())
                    throw new CorruptFileException();
            } catch (EOFException | ZipException ex) {
                // Truncated or undecodable files become CorruptFileException; other IOExceptions
                // propagate.
                throw new CorruptFileException();
            } finally {
                inf.end();
            }
        } finally {
            write.unlock();
        }
    }

    //SEARCHING

    /**
     * Gets which filename a particular event is stored in.
     *
     * @param eventNum the eventNum of the event being searched
     * @return The filename, or null if the index is empty.
     */
    @Nullable
    public String get(int eventNum) {
        read.lock();
        try {
            if (count == 0) return null;
            // Event numbers start at 1, hence the -1: events 1 to 262144 map to segment "0",
            // 262145 maps to "1". The result is not checked against count.
            return Integer.toString((eventNum - 1) / DatastoreData.SIZE);
        } finally {
            read.unlock();
        }
    }

    /**
     * Gets the last filename in the list of files.
     *
     * @return The filename, or null if the index is empty.
     */
    @Nullable
    public String getLast() {
        read.lock();
        try {
            if (count == 0) return null;
            // Segments are named by consecutive integers from "0", so the last one is count-1.
            return Integer.toString(count - 1);
        } finally {
            read.unlock();
        }
    }

    /**
     * Gets an array of all the filenames in this index.
     *
     * @return the indexed list of all filenames.
     */
    @NotNull
    public String[] getAll() {
        read.lock();
        try {
            String[] nodes = new String[count];
            for (int i = 0; i < count; i++) {
                nodes[i] = Integer.toString(i);
            }
            return nodes;
        } finally {
            read.unlock();
        }
    }

    //MANIPULATION

    /**
     * Adds a node to the datastore.
     *
     * @return The filename of the new node.
     */
    public String addNode() {
        write.lock();
        try {
            needToWrite = true;
            // Post-increment: the first node is "0" and count becomes the number of segments.
            return Integer.toString(count++);
        } finally {
            write.unlock();
        }
    }

    /**
     * Gets the most recent event in the datastore.
     *
     * @return The most recent event id.
     */
    public int getEvent() {
        read.lock();
        try {
            return event;
        } finally {
            read.unlock();
        }
    }

    /**
     * Increments the most recent event in the datastore.
     *
     * @return The new most recent event id.
     */
    public int getAndIncEvent() {
        write.lock();
        try {
            needToWrite = true;
            // Pre-increment: the first id handed out is 1, matching the -1 offset in get.
            return ++event;
        } finally {
            write.unlock();
        }
    }

    //I/O

    /**
     * @return If this class needs to be written out.
     */
    public boolean needToWrite() {
        // Uses the write lock so the flag is not read while writeOut is in progress.
        write.lock();
        try {
            return needToWrite;
        } finally {
            write.unlock();
        }
    }

    /**
     * Write out WatchFox's index to a file.
     *
     * @param file The file to write to.
     * @throws IOException if an IO error occurs.
     */
    public void writeOut(File file) throws IOException {
        read.lock();
        try {
            Deflater def = new Deflater(Deflater.BEST_SPEED);
            try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(file), def))) {
                out.writeInt(count);
                out.writeInt(event);
                // Adler-32 of the eight bytes above, stored inside the compressed stream as the
                // trailer verified on load.
                out.writeInt(def.getAdler());
            } finally {
                def.end();
            }
            // Cleared only if the stream closed without error, so a failed write stays pending.
            needToWrite = false;
        } finally {
            read.unlock();
        }
    }
}
