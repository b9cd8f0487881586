/*
 * Wraps the tree of CoordMapHelperHelperIndex split points that maps an x/z coordinate to a
 * fragment name, and saves it. An empty tree maps everything to "1". Each splitIndex call adds a
 * point and marks the index dirty. writeOut stores the points parent before children, so replaying
 * them through splitIndex on load rebuilds the same tree. The file is deflate-compressed: a count,
 * x/z pairs, then an Adler-32 checksum.
 */
package net.welsarel.mc.watchfox.database.coordmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import net.welsarel.mc.watchfox.database.CorruptFileException;

import org.jetbrains.annotations.Nullable;

class CoordMapHelperIndex {

    @Nullable private CoordMapHelperHelperIndex root;
    /**
     * Volatile so a flag cleared by writeOut on one thread is seen by others.
     */
    private volatile boolean needToWrite = false;

    //Create a new empty index. Set needToWrite to true.
    public CoordMapHelperIndex() {

        root = null;
        // A new index has never been saved, so it starts dirty.
        needToWrite = true;

    }

    //Load from file
    public CoordMapHelperIndex(File file) throws IOException, CorruptFileException {

        root = null;

        Inflater inflater = new Inflater();

        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new FileInputStream(file), inflater))) {

            int size = in.readInt();

            for (int i = 0; i < size; i++) {

                int x = in.readInt();
                int z = in.readInt();

                // Replaying through splitIndex also sets needToWrite, so a loaded index with at
                // least one point reports that it needs writing.
                splitIndex(x, z);

            }

            if (inflater.getAdler() != in.readInt()) throw new CorruptFileException();

        } catch (EOFException | ZipException e) {

            // A negative count reads no pairs and goes straight to the checksum.
            throw new CorruptFileException();

        } finally {
            inflater.end();
        }

    }

    //Retrieve the fragment handle for a certain x and z
    public String get(int x, int z) {

        // With a single split at (0,0), the point (5,-3) has higher x and lower z, so it gets
        // "14".
        return (root == null) ? "1" : root.get(x, z);

    }

    //Split the index at the given coordinates
    public void splitIndex(int newx, int newz) {

        needToWrite = true;

        if (root == null) {

            root = new CoordMapHelperHelperIndex(newx, newz);

        } else {

            root.splitIndex(newx, newz);

        }

    }

    //Does this Helper need to be written to disk?
    public boolean needToWrite() {

        return needToWrite;

    }

    //Write out to disk
    public void writeOut(File file) throws IOException {

        Deflater deflater = new Deflater(Deflater.BEST_SPEED);

        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(file), deflater))) {

            Queue<Integer> dumpQueue = new LinkedList<>();

            if (root != null) root.dump(dumpQueue);

            // The queue holds x then z for each node, so half its size is the number of points.
            out.writeInt(dumpQueue.size()/2);

            while (!dumpQueue.isEmpty()) {

                out.writeInt(dumpQueue.remove());

            }

            out.writeInt(deflater.getAdler());

        } finally {
            deflater.end();
        }

        // Reached only if the stream closed without an exception, so a failed write leaves the
        // index dirty.
        needToWrite = false;

    }

}
