/*
 * Stores event numbers keyed by block coordinates in four parallel arrays (events, x, y, z),
 * sorted by x, then z, then y, so that lookups, inserts and splitting all work by binary search
 * over index ranges. Capacity grows in steps of SIZE_INCREMENT. Once a full table at the ceiling
 * spans more than one x,z column, addEvent returns false, and split() builds four new fragments
 * from this one without changing it. A fragment starts empty or is loaded from a
 * deflate-compressed file written by writeOut, and needToWrite records whether entries were added
 * since loading or since the last writeOut. Queries, split and writeOut run under the read lock;
 * loading, inserting and the flag check take the write lock.
 */
package net.welsarel.mc.watchfox.database.coordmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import net.welsarel.mc.watchfox.database.CorruptFileException;

import org.jetbrains.annotations.NotNull;

/**
 * A thread-safe fragment of the coordinate map, kept sorted by x, then z, then y.
 */
public class MapFragment {

    /**
     * Capacity step. Every array capacity is a multiple of this, so when length reaches a multiple
     * the arrays are full and the next add grows all four arrays by this many slots.
     */
    protected static final int SIZE_INCREMENT = 65536;

    /**
     * Number of capacity steps after which addEvent refuses a full table. Both constructors set 4,
     * so the limit is 4 * 65536 = 262144 entries unless every entry shares one x,z column.
     */
    protected int TABLE_CEILING;
    /**
     * Count of valid entries; indices from length up to the array capacity are unused slots.
     */
    protected int length;

    /**
     * events[i], x[i], y[i] and z[i] together form entry i, so all four arrays keep the same
     * capacity and are shifted together on insert.
     */
    protected int[] events;
    protected int[] x;
    /**
     * Height is held as a byte, so its comparisons are signed, from -128 to 127.
     */
    protected byte[] y;
    protected int[] z;

    /**
     * Set when entries are added or when the fragment is created empty, and cleared only after a
     * successful writeOut. It is volatile because writeOut clears it while holding only the read
     * lock.
     */
    protected volatile boolean needToWrite = false;

    /**
     * Readers (getSize, getEvents, split, writeOut) may run together; the constructors, addEvent,
     * addSortedEvent and needToWrite() take the exclusive write lock.
     */
    protected final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    protected final Lock read = this.rwl.readLock();
    protected final Lock write = this.rwl.writeLock();


    /**
     * Creates an empty fragment with zero-length arrays; the first addEvent sees 0 %
     * SIZE_INCREMENT == 0 and allocates the first 65536 slots.
     */
    public MapFragment() {

        write.lock();
        try {

            this.TABLE_CEILING = 4;
            this.length = 0;
            this.events = new int[0];
            this.x = new int[0];
            this.y = new byte[0];
            this.z = new int[0];

            // Mark it as "to write out", because it's definitely not on the disk.
            needToWrite = true;

        } finally {
            write.unlock();
        }

    }

    /**
     * Loads a fragment from a file in the layout writeOut produces: the entry count, then each
     * array in turn, then a checksum int.
     */
    public MapFragment(File file) throws IOException, CorruptFileException {

        write.lock();
        try {

            this.TABLE_CEILING = 4;

            Inflater inf = new Inflater();
            try (DataInputStream in = new DataInputStream((new InflaterInputStream(new FileInputStream(file), inf, 131072)))) {

                this.length = in.readInt();
                // Round the capacity up to a whole number of increments, at least one, so that
                // later growth in addEvent lines up; for example length 70000 gives 65536 and then
                // 131072.
                int tablesize = SIZE_INCREMENT;
                while (tablesize < length) {
                    tablesize += SIZE_INCREMENT;
                }
                this.events = new int[tablesize];

                // The arrays are stored one after another rather than entry by entry, so they must
                // be read back in the order writeOut wrote them: events, x, y, z.
                for (int i = 0; i < length; i++) this.events[i] = in.readInt();

                this.x = new int[tablesize];

                for (int i = 0; i < length; i++) this.x[i] = in.readInt();

                this.y = new byte[tablesize];

                for (int i = 0; i < length; i++) this.y[i] = in.readByte();

                this.z = new int[tablesize];

                for (int i = 0; i < length; i++) this.z[i] = in.readInt();

                // Compares the Inflater's checksum of the decompressed data read so far with the
                // int stored after the arrays; a mismatch rejects the file as corrupt.
                if (inf.getAdler() != in.readInt()) {
                    throw new CorruptFileException();
                }

            } catch (EOFException | ZipException | ArrayIndexOutOfBoundsException e) {
                // Truncated data, invalid deflate data and out-of-range array writes are all
                // reported as a corrupt file; other IOExceptions propagate unchanged.
                throw new CorruptFileException();
            } finally {
                // Releases the Inflater's native resources whether or not loading succeeded, since
                // an InflaterInputStream given its own Inflater does not end it on close.
                inf.end();
            }

        } finally {
            write.unlock();
        }

    }

    /**
     * Gets the size of this MapFragment.
     *
     * @return the size of this MapFragment
     */
    public int getSize() {

        read.lock();
        try {
            
            return length;
            
        } finally {
            read.unlock();
        }

    }

    /**
     * Returns the event numbers found at the given coordinates in this table,
     * or an empty array if none are found.
     *
     * @param xval the x value of the coordinate
     * @param yval the y value of the coordinate
     * @param zval the z value of the coordinate
     * @return the event numbers, possibly empty
     */
    @NotNull
    public int[] getEvents(int xval, byte yval, int zval) {

        // Narrows a half-open range [lbound, ubound) three times: first to the run of entries with
        // x == xval, then within that run to z == zval, then to y == yval. Each stage binary
        // searches for any match and then searches left and right of it for the run's ends. This
        // relies on the x, z, y sort order to keep each run contiguous.
        read.lock();
        try {

            // With no entries there is nothing stored at index 0 for the searches to test, so an
            // empty result is returned first.
            if (length == 0) return new int[0];

            int lbound = 0;
            int ubound = length;
            int middle;
            int match;
            int probe;

            // Search X
            while (true) {
                // Stops on any index whose x equals xval, or when the range has narrowed to lbound
                // alone, which is then the only candidate. Example: with x = [1,3,5] and xval 4,
                // middle 1 sets lbound=1, middle 2 sets ubound=2, then middle 1 == lbound and x[1]
                // != 4, so the result is empty.
                middle = (lbound + ubound) / 2;
                if (lbound == middle) {
                    if (x[lbound] != xval) return new int[0];
                    break;
                }
                if (x[middle] > xval) ubound = middle;
                else if (x[middle] < xval) lbound = middle;
                else break;
            }

            // Move lbound to the first matching x
            match = middle;
            while (true) {
                // Invariant: x[match] == xval, and x[lbound] < xval unless lbound is still at the
                // start of the range. When the two are adjacent, the first match is lbound if it
                // matches, otherwise lbound + 1.
                probe = (lbound + match) / 2;
                if (lbound == probe) {
                    if (x[lbound] != xval) lbound++;
                    break;
                }
                if (x[probe] == xval) match = probe;
                else lbound = probe;
            }

            // Move ubound to just past the last matching x
            match = middle;
            while (true) {
                // Invariant: x[match] == xval, and ubound is either the original end or an index
                // with larger x. When match and ubound are adjacent, ubound is one past the last
                // match.
                probe = (match + ubound) / 2;
                if (match == probe) break;
                if (x[probe] == xval) match = probe;
                else ubound = probe;
            }

            // Search Z
            while (true) {
                // Same search as for x, restricted to the x run; entries there are ordered by z,
                // so the z run found is contiguous too.
                middle = (lbound + ubound) / 2;
                if (lbound == middle) {
                    if (z[lbound] != zval) return new int[0];
                    break;
                }
                if (z[middle] > zval) ubound = middle;
                else if (z[middle] < zval) lbound = middle;
                else break;
            }

            // Move lbound to the first matching z
            match = middle;
            while (true) {
                probe = (lbound + match) / 2;
                if (lbound == probe) {
                    if (z[lbound] != zval) lbound++;
                    break;
                }
                if (z[probe] == zval) match = probe;
                else lbound = probe;
            }

            // Move ubound to just past the last matching z
            match = middle;
            while (true) {
                probe = (match + ubound) / 2;
                if (match == probe) break;
                if (z[probe] == zval) match = probe;
                else ubound = probe;
            }

            // Search Y
            while (true) {
                // Within the z run, entries are ordered by y. If the range is down to one entry,
                // that entry alone decides the answer, so it is returned directly without the
                // boundary searches.
                middle = (lbound + ubound) / 2;
                if (lbound == middle) {
                    if (y[lbound] == yval) return new int[] {this.events[lbound]};
                    return new int[0];
                }
                if (y[middle] > yval) ubound = middle;
                else if (y[middle] < yval) lbound = middle;
                else break;
            }

            // Move lbound to the first matching y
            match = middle;
            while (true) {
                probe = (lbound + match) / 2;
                if (lbound == probe) {
                    if (y[lbound] != yval) lbound++;
                    break;
                }
                if (y[probe] == yval) match = probe;
                else lbound = probe;
            }

            // Move ubound to just past the last matching y
            match = middle;
            while (true) {
                probe = (match + ubound) / 2;
                if (match == probe) break;
                if (y[probe] == yval) match = probe;
                else ubound = probe;
            }

            // A copy of the events in the final run, in stored order; changing the returned array
            // does not affect the fragment.
            return Arrays.copyOfRange(this.events, lbound, ubound);

        } finally {
            read.unlock();
        }
    }

    /**
     * Returns the event numbers found at the given column in this table,
     * or an empty array if none are found.
     *
     * @param xval the x value of the coordinate
     * @param zval the z value of the coordinate
     * @return the event numbers, possibly empty
     */
    @NotNull
    public int[] getEvents(int xval, int zval) {

        // Same x-then-z narrowing as the three-coordinate lookup but without the y stage, so it
        // returns every event at any height in the column.
        read.lock();
        try {

            if (length == 0) return new int[0];

            int lbound = 0;
            int ubound = length;
            int middle;
            int match;
            int probe;

            // Search X
            while (true) {
                middle = (lbound + ubound) / 2;
                if (lbound == middle) {
                    if (x[lbound] != xval) return new int[0];
                    break;
                }
                if (x[middle] > xval) ubound = middle;
                else if (x[middle] < xval) lbound = middle;
                else break;
            }

            // Move lbound to the first matching x
            match = middle;
            while (true) {
                probe = (lbound + match) / 2;
                if (lbound == probe) {
                    if (x[lbound] != xval) lbound++;
                    break;
                }
                if (x[probe] == xval) match = probe;
                else lbound = probe;
            }

            // Move ubound to just past the last matching x
            match = middle;
            while (true) {
                probe = (match + ubound) / 2;
                if (match == probe) break;
                if (x[probe] == xval) match = probe;
                else ubound = probe;
            }

            // Search Z
            while (true) {
                middle = (lbound + ubound) / 2;
                if (lbound == middle) {
                    if (z[lbound] != zval) return new int[0];
                    break;
                }
                if (z[middle] > zval) ubound = middle;
                else if (z[middle] < zval) lbound = middle;
                else break;
            }

            // Move lbound to the first matching z
            match = middle;
            while (true) {
                probe = (lbound + match) / 2;
                if (lbound == probe) {
                    if (z[lbound] != zval) lbound++;
                    break;
                }
                if (z[probe] == zval) match = probe;
                else lbound = probe;
            }

            // Move ubound to just past the last matching z
            match = middle;
            while (true) {
                probe = (match + ubound) / 2;
                if (match == probe) break;
                if (z[probe] == zval) match = probe;
                else ubound = probe;
            }

            // Within the x,z run entries are sorted by y, so the result lists the column's events
            // from lowest to highest y.
            return Arrays.copyOfRange(this.events, lbound, ubound);

        } finally {
            read.unlock();
        }
    }

    /**
     * Adds the given event into this table at its sorted position.
     *
     * @param eventNum the event number to be added
     * @param xval     the x value
     * @param yval     the y value
     * @param zval     the z value
     * @return false if the table is full and must be split, true otherwise
     */
    public boolean addEvent(int eventNum, int xval, byte yval, int zval) {

        // Inserts one entry at the position that keeps the x, z, y order, growing the arrays first
        // when they are full. The position comes from the same staged search as getEvents. When x
        // or z has no match, the slot where it belongs is used directly; otherwise the search
        // continues into the matching run and ends on a y position.
        write.lock();
        try {

            // Zero free slots happens exactly when length is a multiple of SIZE_INCREMENT, because
            // capacity is always such a multiple.
            if (length % SIZE_INCREMENT == 0) {
                // At the ceiling (262144 entries with TABLE_CEILING 4), the table only keeps
                // growing if it holds a single column, and because of the sort order, comparing
                // the first and last entries is enough to tell. Later multiples are not equal to
                // the ceiling, so growth beyond it is not checked again.
                if (length == (SIZE_INCREMENT * TABLE_CEILING)) {
                    if (x[0] != x[length - 1] || z[0] != z[length - 1]) {
                        return false;
                    }
                }

                // Grow all four arrays by one step and copy the used prefix, keeping their
                // capacities equal.
                int newlength = length + SIZE_INCREMENT;
                int[] tempevents = new int[newlength];
                int[] tempx = new int[newlength];
                byte[] tempy = new byte[newlength];
                int[] tempz = new int[newlength];

                System.arraycopy(events, 0, tempevents, 0, length);
                System.arraycopy(x, 0, tempx, 0, length);
                System.arraycopy(y, 0, tempy, 0, length);
                System.arraycopy(z, 0, tempz, 0, length);

                events = tempevents;
                x = tempx;
                y = tempy;
                z = tempz;

            }

            // Because we have definitely not written it out to disk
            needToWrite = true;

            // With no entries, the searches below would compare against an empty slot at index 0,
            // so the first entry is placed directly.
            if (length == 0) {
                events[0] = eventNum;
                x[0] = xval;
                y[0] = yval;
                z[0] = zval;
                length++;
                return true;
            }

            /**
             * Binary search.
             */
            int lbound = 0;
            int ubound = length;
            int insert = -1;
            int middle;
            int match;
            int probe;

            // Search X
            while (true) {

                // Unlike getEvents, a miss records insert as the index where xval belongs instead
                // of returning. Example: with x = [1,3,5] and xval 4, the range narrows to middle
                // 1 with x[1] = 3 < 4, so insert becomes 2 and x becomes [1,3,4,5].
                middle = (lbound + ubound) / 2;

                if (lbound == middle) {

                    // On one remaining entry, a smaller x puts the new entry after it and a larger
                    // x puts it before it. An equal x leaves insert at -1, so the search goes on
                    // into the x run.
                    if (x[middle] < xval) middle++;
                    else if (x[middle] == xval) break;

                    insert = middle;
                    break;

                } else {

                    if (x[middle] > xval) ubound = middle;
                    else if (x[middle] < xval) lbound = middle;
                    else break;

                }

            }

            // insert still -1 means an equal x was found. The nested loops below find that x run's
            // bounds and then search z and y inside it, and each level breaks out once insert is
            // set.
            if (insert == -1) {

                match = middle; // Find middle of lbound to middle (e.g. insert position)
                while (true) {
                    probe = (lbound + match) / 2;
                    if (lbound == probe) {
                        // lbound is now the first entry with x == xval; the loop below moves
                        // ubound to one past the last.
                        if (x[lbound] != xval) lbound++;
                        match = middle;
                        while (true) {
                            probe = (match + ubound) / 2;
                            if (match == probe) {


                                // Search Z
                                while (true) {

                                    // Search for zval within the x run, with the same placement
                                    // rules as the x search.
                                    middle = (lbound + ubound) / 2;

                                    if (lbound == middle) {

                                        if (z[middle] < zval) middle++;
                                        else if (z[middle] == zval) break;

                                        insert = middle;
                                        break;

                                    } else {

                                        if (z[middle] > zval) ubound = middle;
                                        else if (z[middle] < zval) lbound = middle;
                                        else break;

                                    }

                                }

                                // An equal z was found; the loops below find that z run's bounds
                                // and then place the entry by y inside them.
                                if (insert == -1) {

                                    match = middle; // Find middle of lbound to middle (e.g. insert position)
                                    while (true) {
                                        probe = (lbound + match) / 2;
                                        if (lbound == probe) {
                                            if (z[lbound] != zval) lbound++;
                                            if (z[lbound] != zval) lbound++; // Need to compensate for potential jump
                                            match = middle;
                                            while (true) {
                                                probe = (match + ubound) / 2;
                                                if (match == probe) {

                                                    // Search Y. Final breakdown.
                                                    while (true) {

                                                        // Final stage: any index in the z run that keeps y
                                                        // order is accepted. The search stops on an equal y,
                                                        // or, when one entry remains, places the entry
                                                        // before or after it by comparing y.
                                                        middle = (lbound + ubound) / 2;

                                                        if (lbound == middle) {

                                                            if (y[middle] < yval) middle++;

                                                            insert = middle;
                                                            break;

                                                        } else {

                                                            if (y[middle] > yval) ubound = middle;
                                                            else if (y[middle] < yval) lbound = middle;
                                                            else break;

                                                        }

                                                    }

                                                    // When an equal y is hit, the new entry goes just
                                                    // before that match, and since equal keys stay
                                                    // adjacent the order still holds. When the range
                                                    // narrowed instead, middle already holds the chosen
                                                    // slot.
                                                    insert = middle;
                                                    break;
                                                }
                                                if (z[probe] == zval) match = probe;
                                                else ubound = probe;
                                            }
                                            break;
                                        }
                                        if (z[probe] == zval) match = probe;
                                        else lbound = probe;
                                    }

                                }

                                break;
                            }
                            if (x[probe] == xval) match = probe;
                            else ubound = probe;
                        }
                        break;
                    }
                    if (x[probe] == xval) match = probe;
                    else lbound = probe;
                }

            }

            // Shift the entries from insert onward one place right in each array, then write the
            // new values. There is always a free slot here because full arrays were grown above.
            System.arraycopy(events, insert, events, insert + 1, length - insert);
            events[insert] = eventNum;
            System.arraycopy(x, insert, x, insert + 1, length - insert);
            x[insert] = xval;
            System.arraycopy(y, insert, y, insert + 1, length - insert);
            y[insert] = yval;
            System.arraycopy(z, insert, z, insert + 1, length - insert);
            z[insert] = zval;
            length++;

            return true;

        } finally {
            write.unlock();
        }

    }

    /**
     * Appends an entry at the end without searching, so callers must add entries already in x, z,
     * y order. split does this by copying from a sorted fragment into new ones, taking each new
     * fragment's own write lock.
     */
    private void addSortedEvent(int eventNum, int xval, byte yval, int zval) {

        write.lock();
        try {

            // (length % SIZE_INCREMENT == 0) checks if it must increment array size.
            if (length % SIZE_INCREMENT == 0) {

                // Unlike addEvent there is no ceiling check, so this always grows and never
                // refuses an entry.
                int newlength = length + SIZE_INCREMENT;
                int[] tempevents = new int[newlength];
                int[] tempx = new int[newlength];
                byte[] tempy = new byte[newlength];
                int[] tempz = new int[newlength];

                System.arraycopy(events, 0, tempevents, 0, length);
                System.arraycopy(x, 0, tempx, 0, length);
                System.arraycopy(y, 0, tempy, 0, length);
                System.arraycopy(z, 0, tempz, 0, length);

                events = tempevents;
                x = tempx;
                y = tempy;
                z = tempz;

            }

            // Because we have definitely not written it out to disk
            needToWrite = true;

            events[length] = eventNum;
            x[length] = xval;
            y[length] = yval;
            z[length++] = zval;

        } finally {
            write.unlock();
        }

    }

    /**
     * Reads the flag under the write lock, so it waits until no reader or writer holds the lock. A
     * running writeOut keeps its read lock until it has cleared the flag, so the value is never
     * read partway through a write.
     */
    public boolean needToWrite() {

        write.lock();
        try {

            return needToWrite;

        } finally {
            write.unlock();
        }

    }

    @NotNull
    public Split split() {

        // Reads this fragment under the read lock and leaves it unchanged. The entries are copied
        // into four new fragments, divided by one x boundary and one z boundary placed as near the
        // middle as possible.
        read.lock();
        try {

            // Starts from the x of the middle entry; because the table is sorted by x, its run of
            // equal values is found by searching left and right of index length / 2.
            int breakpointx = x[length / 2];
            int lbound = 0;
            int ubound = length / 2;
            int middle;

            // Invariant: x[ubound] == breakpointx, and x[lbound] < breakpointx unless lbound is 0.
            while (true) { // Binary search for the first breakpointx left of the center.
                middle = (lbound + ubound) / 2;
                if (lbound == middle) {
                    int xlocleft;
                    // xlocleft is the first index of the run; cutting there puts the whole run on
                    // the right.
                    if (x[lbound] == breakpointx) xlocleft = lbound;
                    else xlocleft = ubound;
                    // Search the right of the center.
                    lbound = length / 2;
                    ubound = length;
                    while (true) {
                        middle = (lbound + ubound) / 2;
                        if (lbound == middle) {
                            // ubound ends one past the last entry with x == breakpointx, and
                            // cutting there puts the whole run on the left. Example: length 8 with
                            // x = [0,1,2,2,2,2,2,3] gives breakpointx 2, xlocleft 2 and xlocright
                            // 7; the distances from 4 are 2 and 3, so xloc is 2.
                            int xlocright = ubound;
                            int xloc;
                            // Figure out what the absolute closest x cleavage is.
                            if ((length / 2) - xlocleft < xlocright - (length / 2)) xloc = xlocleft;
                            else {
                                // Cutting after the run leaves entries with x <= breakpointx on
                                // the left, so the boundary is raised by one to keep the rule that
                                // x < breakpointx goes left and x >= breakpointx goes right. A tie
                                // in distance also takes this branch.
                                xloc = xlocright;
                                breakpointx++;
                            }
                            // z is sorted only within each x run, not across the whole table, so a
                            // sorted copy is used to pick the median z and find its run of equal
                            // values.
                            int[] sortedz = Arrays.copyOf(z, length);
                            Arrays.sort(sortedz);
                            // Start from the median z value
                            int breakpointz = sortedz[length / 2];
                            // Get the left position of the closest breakpointz
                            lbound = 0;
                            ubound = length / 2;
                            int zlocleft;
                            while (true) { // Binary search for the first breakpointz left of the center.
                                middle = (lbound + ubound) / 2;
                                if (lbound == middle) {
                                    if (sortedz[lbound] == breakpointz) zlocleft = lbound;
                                    else zlocleft = ubound;
                                    // Search the right of the center.
                                    lbound = length / 2;
                                    ubound = length;
                                    while (true) {
                                        middle = (lbound + ubound) / 2;
                                        if (lbound == middle) {
                                            // Unlike x, a tie here keeps the cut before the run;
                                            // breakpointz is raised only when cutting after the
                                            // run is strictly closer, so entries divide on z <
                                            // breakpointz versus z >= breakpointz.
                                            int zlocright = ubound;
                                            // Figure out what the absolute closest z cleavage is.
                                            if ((length / 2) - zlocleft > zlocright - (length / 2)) breakpointz++;
                                            // Create the MapFragments
                                            MapFragment mf1 = new MapFragment();
                                            MapFragment mf2 = new MapFragment();
                                            MapFragment mf3 = new MapFragment();
                                            MapFragment mf4 = new MapFragment();
                                            // Entries left of xloc have x < breakpointx and go to
                                            // mf3 (lower z) or mf2 (z at or above the boundary);
                                            // the rest go to mf4 or mf1 the same way. Visiting
                                            // indices in order keeps each new fragment sorted, as
                                            // addSortedEvent requires.
                                            for (int i = 0; i < xloc; i++) {
                                                if (z[i] < breakpointz) mf3.addSortedEvent(events[i], x[i], y[i], z[i]);
                                                else mf2.addSortedEvent(events[i], x[i], y[i], z[i]);
                                            }
                                            for (int i = xloc; i < length; i++) {
                                                if (z[i] < breakpointz) mf4.addSortedEvent(events[i], x[i], y[i], z[i]);
                                                else mf1.addSortedEvent(events[i], x[i], y[i], z[i]);
                                            }
                                            return new Split(breakpointx, breakpointz, mf1, mf2, mf3, mf4);
                                        }
                                        if (sortedz[middle] == breakpointz) lbound = middle;
                                        else ubound = middle;
                                    }
                                }
                                if (sortedz[middle] == breakpointz) ubound = middle;
                                else lbound = middle;
                            }
                        }
                        if (x[middle] == breakpointx) lbound = middle;
                        else ubound = middle;
                    }
                }
                if (x[middle] == breakpointx) ubound = middle;
                else lbound = middle;
            }

        } finally {
            read.unlock();
        }

    }

    /**
     * Writes the fragment compressed with deflate at its fastest level, under the read lock so no
     * add changes the arrays mid-write while lookups can continue.
     */
    public void writeOut(File file) throws IOException {

        read.lock();
        try {

            // Speed optimization
            Deflater def = new Deflater(Deflater.BEST_SPEED);

            // Layout: the entry count, then length ints of events, length ints of x, length bytes
            // of y and length ints of z, then the checksum. Only the used prefix of each array is
            // written, and the loading constructor reads in the same order.
            try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(file), def, 131072))) {

                out.writeInt(length);
                for (int i = 0; i < length; i++) {
                    out.writeInt(events[i]);
                }
                for (int i = 0; i < length; i++) {
                    out.writeInt(x[i]);
                }
                for (int i = 0; i < length; i++) {
                    out.writeByte(y[i]);
                }
                for (int i = 0; i < length; i++) {
                    out.writeInt(z[i]);
                }
                // The Deflater's checksum over the data written before it; the loading constructor
                // compares it with the Inflater's checksum at the same point.
                out.writeInt(def.getAdler());

            } finally {
                // Ends the Deflater here, because a DeflaterOutputStream given its own Deflater
                // does not end it on close.
                def.end();
            }

            // Reached only when writing and closing succeeded; after an exception the flag stays
            // true.
            needToWrite = false;

        } finally {
            read.unlock();
        }

    }

    /**
     * Result of split: the two boundaries and the four new fragments.
     */
    public static class Split {

        /**
         * Entries with x >= this are in mf1 and mf4; those with smaller x are in mf2 and mf3.
         */
        public final int x;
        /**
         * Entries with z >= this are in mf1 and mf2; those with smaller z are in mf3 and mf4.
         */
        public final int z;
        public final MapFragment mf1;
        public final MapFragment mf2;
        public final MapFragment mf3;
        public final MapFragment mf4;

        public Split(int x, int z, MapFragment mf1, MapFragment mf2, MapFragment mf3, MapFragment mf4) {
            this.x = x;
            this.z = z;
            this.mf1 = mf1;
            this.mf2 = mf2;
            this.mf3 = mf3;
            this.mf4 = mf4;
        }

    }

}
