/*
 * Keeps a self-building cache of event-number lists for groups of filter values that recent
 * searches share. Reducer.convert breaks each search into coded byte entries, and
 * Reducer.addSearch records which of the last 100 searches used each entry. Once an entry of a
 * search has been used more than 20 times, addSearch finds groups of entries shared by more than
 * 10 searches, rebuilds the routing tree over those groups, and starts background searches for
 * groups that have no Data yet. Those results come back through asyncInject, while addEvent pushes
 * each new event's number into the buffer of every group whose filter matches it. A read-write
 * lock lets event intake run in parallel, but tree rebuilds and result injection run alone.
 */
package net.welsarel.mc.watchfox.database;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.NumberedSimpleEvent;
import net.welsarel.mc.watchfox.api.util.APIUtil;
import net.welsarel.mc.watchfox.api.util.IntUnion;
import net.welsarel.mc.watchfox.api.util.LongUnion;
import net.welsarel.mc.watchfox.api.util.ShortUnion;
import net.welsarel.mc.watchfox.userinterface.SearchResult;

import org.jetbrains.annotations.Nullable;

/**
 * Owns the lock and the single Reducer; each public or package entry point takes the lock before
 * it touches the reducer's tree or pools.
 */
public class Creamy
{
    /**
     * addEvent takes the read lock because it only walks the tree and appends to synchronized
     * buffers; addSearch and asyncInject take the write lock because they replace the tree or a
     * cached array.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock read = rwl.readLock();
    private final Lock write = rwl.writeLock();


    /**
     * Holds the pools and the routing tree that every method of this class reads or rebuilds.
     */
    final Reducer reducer = new Reducer();


    /**
     * Turns an incoming event into the database's compact form and records its number in every
     * cached group whose filter matches it; it leaves the pools and the shape of the tree
     * unchanged.
     */
    public void addEvent(NumberedSimpleEvent nse)
    {
        try
        {
            read.lock();
            // The world, plugin and player are mapped to numeric codes through the database
            // helper, and y is shifted down by 128 and narrowed to a byte, so 64 becomes -64 and
            // 200 becomes 72; the rollback field starts at 0.
            WatchFoxEvent wfe = new WatchFoxEvent(nse.number, WatchFox.instance.db.helper.getWorldCode(nse.world), nse.x,
                    (byte) (nse.y - 128), nse.z, nse.eventtype, WatchFox.instance.db.helper.getPluginID(nse.plugin),
                    WatchFox.instance.db.helper.getPlayerID(nse.player), nse.time, nse.itemtype, nse.itemmeta, (short) 0, nse.miscdata);
            // The walk starts at the root level of the current routing tree.
            addEventRecur(wfe, reducer.routing.values());
        }
        finally
        {
            read.unlock();
        }
    }

    /**
     * Depth-first walk over the whole tree. A node can carry data and also have children, because
     * one group's path can end where a longer group's path continues, so both checks run for every
     * node. Only the node's stored SearchParameters decide the match.
     */
    private static void addEventRecur(WatchFoxEvent wfe, Collection<Reducer.Node> nodes)
    {
        for(Reducer.Node node : nodes)
        {
            if(node.data != null && node.data.params.doesMatch(wfe))
                node.data.buffer.add(wfe.event);
            if(node.nodes != null)
                addEventRecur(wfe, node.nodes.values());
        }
    }




    /**
     * Returns a copy of the event numbers cached for the largest computed group whose entries all
     * appear in params, or null when there is no such group. The call also counts params in the
     * pools and may rebuild the routing tree.
     */
    public int[] addSearch(SearchParameters params)
    {
        try
        {
            // The lock is exclusive because Reducer.addSearch swaps routing and drains buffers,
            // and neither step may interleave with addEvent's walk.
            write.lock();
            return reducer.addSearch(Reducer.convert(params), this);
        }
        finally
        {
            write.unlock();
        }
    }

    /**
     * Receives results from the background tasks that Reducer.addSearch schedules; loc is the
     * sorted group the search ran for. The task calls compute before this method takes the lock,
     * so the search itself runs without the lock.
     */
    void asyncInject(LinkedList<BittyParam> loc, @Nullable int[] vals)
    {
        try
        {
            write.lock();
            // A failed search, passed as null, removes the group's Data from its node. addEvent
            // then stops buffering for that group, and the next addSearch that picks the group
            // creates a fresh Data and a new task for it.
            if(vals == null)
            {
                reducer.clear(loc);
                return;
            }
            Reducer.Data data = reducer.get(loc);
            // The tree may have been rebuilt and the group dropped after the search started; the
            // result is then discarded.
            if(data == null)
            {
                return;
            }
            // Only the array is replaced. Events buffered while the search ran stay in buffer, and
            // the next addSearch that answers from this group merges them and removes the overlap.
            data.data = vals;
        }
        finally
        {
            write.unlock();
        }
    }









    /**
     * One filter value: code selects the field (0-11 for positive filters and 12-23 for negated
     * ones, as Reducer.convert assigns them) and data holds the packed bytes. It serves as the key
     * in pools and in the routing maps, so equality and hashing go by array content and not by
     * identity.
     */
    public static class BittyParam implements Comparable<BittyParam> {
        /**
         * The number of the entry
         */
        public final byte code;
        /**
         * The content of the entry (encoded as a byte array)
         */
        public final byte[] data;


        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            BittyParam that = (BittyParam) o;

            // Arrays.equals compares element by element, so two entries built separately from the
            // same value are equal.
            return code == that.code && Arrays.equals(data, that.data);

        }

        @Override
        public int hashCode()
        {
            // Combines code with Arrays.hashCode using the usual multiplier of 31, so equal
            // entries always hash alike.
            int result = code;
            result = 31 * result + Arrays.hashCode(data);
            return result;
        }

        /**
         * Creates a new BittyParam object
         *
         * @param code The number of the entry (0-23)
         * @param data The content of the entry (encoded as a byte array)
         */
        public BittyParam(byte code, byte[] data) {
            this.code = code;
            this.data = data;
        }

        /**
         * Orders by code, then byte by byte as signed values, then puts the shorter array first
         * when one array is a prefix of the other. For example, under code 2, {-1} sorts before
         * {1,5}, which sorts before {1,5,0}, and any code-1 entry sorts before all three. tag
         * sorts every group with this order, so a given set of entries always maps to the same
         * path through routing.
         */
        @Override
        public int compareTo(BittyParam that)
        {
            if(this.code < that.code)
                return -1;
            else if(this.code > that.code)
                return 1;
            else
            {
                // The bytes compare as signed values, so 0x80 (that is, -128) sorts before 0x01.
                for(int i = 0; i < this.data.length && i < that.data.length; i++)
                {
                    if(this.data[i] < that.data[i])
                        return -1;
                    else if(this.data[i] > that.data[i])
                        return 1;
                }
                // This is reached only when one array is a prefix of the other, or the two are
                // equal.
                if(this.data.length < that.data.length)
                    return -1;
                else if(this.data.length > that.data.length)
                    return 1;
                else
                    return 0;
            }
        }
    }

    /**
     * Holds the usage counts of recent searches and the tree of cached groups derived from them.
     * Its instance methods are reached only through Creamy under the write lock; the static
     * compute runs in background tasks.
     */
    public static class Reducer
    {
        /**
         * Number of searches currently counted in pools; addSearch keeps it at 100 or less.
         */
        int count = 0;
        /**
         * Serial number of the next search. It grows by one on each addSearch and is the value
         * that the pools store.
         */
        int serial = 0;

        /**
         * Maps each entry to the serials of the retained searches that contained it; eliminate
         * removes an entry once its set is empty.
         */
        public final Map<BittyParam, Set<Integer>> pools = new HashMap<BittyParam, Set<Integer>>();
        /**
         * Root level of the tree of cached groups. For a sorted group a, b, c, the code follows a
         * and b through nested nodes maps and reads data from c's node. addSearch replaces the
         * whole map rather than editing it.
         */
        public Map<BittyParam, Node> routing = new HashMap<BittyParam, Node>();

        /**
         * Follows spec through the tree and returns the Data on the last entry's node, or null
         * when a key is missing or a node along the way has no children. A one-entry spec is read
         * straight from routing, and an empty spec makes getLast throw NoSuchElementException.
         */
        @Nullable
        public Data get(LinkedList<BittyParam> spec)
        {
            Map<BittyParam, Node> base = routing;
            Iterator<BittyParam> it = spec.iterator();
            // The loop runs size - 1 times, so the iterator stops before the last entry, which
            // getLast reads separately.
            for(int i = 0; i < spec.size() - 1; i ++)
            {
                BittyParam temp = it.next();
                if(!base.containsKey(temp))
                    return null;
                base = base.get(temp).nodes;
                if(base == null)
                    return null;
            }
            if(!base.containsKey(spec.getLast()))
                return null;
            return base.get(spec.getLast()).data;
        }

        /**
         * Walks the tree the same way as get, but sets the last node's data to null instead of
         * returning it. The node and its children stay, so longer groups below it keep their
         * cached data, and a missing path is ignored.
         */
        public void clear(LinkedList<BittyParam> spec)
        {
            Map<BittyParam, Node> base = routing;
            Iterator<BittyParam> it = spec.iterator();
            for(int i = 0; i < spec.size() - 1; i ++)
            {
                BittyParam temp = it.next();
                if(!base.containsKey(temp))
                    return;
                base = base.get(temp).nodes;
                if(base == null)
                    return;
            }
            if(!base.containsKey(spec.getLast()))
                return;
            base.get(spec.getLast()).data = null;
        }

        /**
         * Runs the group's filter as a standalone database search and returns the event numbers of
         * all hits in result order. On failure it logs every error and returns null, which
         * asyncInject takes as the signal to drop the group.
         */
        @Nullable
        public static int[] compute(LinkedList<BittyParam> params)
        {
            SearchResult temp = WatchFox.instance.db.isolatedSearch(convert(params));
            // A null results array marks a failed search; the method reads errors only in that
            // case.
            if(temp.results != null)
            {
                int[] toreturn = new int[temp.results.length];
                for(int i = 0; i < temp.results.length; i ++)
                    toreturn[i] = temp.results[i].event;
                return toreturn;
            }
            else
            {
                WatchFox.instance.logger.log(Level.WARNING, "Dynamic index construction search failed:");
                for(String error : temp.errors)
                    WatchFox.instance.logger.log(Level.WARNING, error);
            }
            return null;
        }

        /**
         * Flattens a SearchParameters into one entry per filter value, grouped by code in
         * ascending order and kept in input order within each code. Null fields add nothing, so an
         * empty filter gives an empty list. Values with several parts are packed into fixed byte
         * layouts that convert(LinkedList) reads back by position.
         */
        public static LinkedList<BittyParam> convert(SearchParameters params)
        {
            LinkedList<BittyParam> toreturn = new LinkedList<>();
            if(params.ids != null)
            {
                for(int id : params.ids)
                {
                    // Int fields are stored in IntUnion's byte form and read back through
                    // IntUnion, so both methods depend on the same byte order.
                    toreturn.add(new BittyParam((byte) 0, new IntUnion(id).getBytes()));
                }
            }
            if(params.worlds != null)
            {
                for(byte world : params.worlds)
                {
                    toreturn.add(new BittyParam((byte) 1, new byte[]{world}));
                }
            }
            if(params.twodcoords != null)
            {
                for(SearchParameters.TwoDimCoord two : params.twodcoords)
                {
                    // A 2D coordinate is packed into 8 bytes: x in bytes 0-3 and z in bytes 4-7.
                    byte[] temp = new byte[8];
                    System.arraycopy(new IntUnion(two.x).getBytes(), 0, temp, 0, 4);
                    System.arraycopy(new IntUnion(two.z).getBytes(), 0, temp, 4, 4);
                    toreturn.add(new BittyParam((byte) 2, temp));
                }
            }
            if(params.threedcoords != null)
            {
                for(SearchParameters.ThreeDimCoord three : params.threedcoords)
                {
                    // A 3D coordinate is packed into 9 bytes: x in bytes 0-3, the one-byte y in
                    // byte 4 and z in bytes 5-8.
                    byte[] temp = new byte[9];
                    System.arraycopy(new IntUnion(three.x).getBytes(), 0, temp, 0, 4);
                    temp[4] = three.y;
                    System.arraycopy(new IntUnion(three.z).getBytes(), 0, temp, 5, 4);
                    toreturn.add(new BittyParam((byte) 3, temp));
                }
            }
            if(params.events != null)
            {
                for(SearchParameters.DescriptiveEventtype des : params.events)
                {
                    // The event type goes in byte 0 and the plugin short in bytes 1-2.
                    byte[] temp = new byte[3];
                    temp[0] = des.eventtype;
                    System.arraycopy(new ShortUnion(des.plugin).getBytes(), 0, temp, 1, 2);
                    toreturn.add(new BittyParam((byte) 4, temp));
                }
            }
            if(params.plugins != null)
            {
                for(short plugin : params.plugins)
                {
                    toreturn.add(new BittyParam((byte) 5, new ShortUnion(plugin).getBytes()));
                }
            }
            if(params.players != null)
            {
                for(int player : params.players)
                {
                    toreturn.add(new BittyParam((byte) 6, new IntUnion(player).getBytes()));
                }
            }
            if(params.timeranges != null)
            {
                // timeranges is read as start, end pairs, and each pair becomes one 16-byte entry
                // with start in bytes 0-7 and end in bytes 8-15. An odd-length array makes the
                // last pair read past the end, which throws ArrayIndexOutOfBoundsException.
                for(int i = 0; i < params.timeranges.length; i += 2)
                {
                    byte[] temp = new byte[16];
                    System.arraycopy(new LongUnion(params.timeranges[i]).getBytes(), 0, temp, 0, 8);
                    System.arraycopy(new LongUnion(params.timeranges[i + 1]).getBytes(), 0, temp, 8, 8);
                    toreturn.add(new BittyParam((byte) 7, temp));
                }
            }
            if(params.descitems != null)
            {
                for(SearchParameters.DescriptiveItemtype det : params.descitems)
                {
                    // The item type int goes in bytes 0-3 and the meta byte in byte 4.
                    byte[] temp = new byte[5];
                    System.arraycopy(new IntUnion(det.itemtype).getBytes(), 0, temp, 0, 4);
                    temp[4] = det.itemmeta;
                    toreturn.add(new BittyParam((byte) 8, temp));
                }
            }
            if(params.rawitemtypes != null)
            {
                for(int item : params.rawitemtypes)
                {
                    toreturn.add(new BittyParam((byte) 9, new IntUnion(item).getBytes()));
                }
            }
            if(params.rollbacks != null)
            {
                for(short rollback : params.rollbacks)
                {
                    toreturn.add(new BittyParam((byte) 10, new ShortUnion(rollback).getBytes()));
                }
            }
            if(params.miscdatas != null)
            {
                for(String misc : params.miscdatas)
                {
                    // UTF-8 encoding matches the decoding in convert(LinkedList), so the same text
                    // comes back.
                    toreturn.add(new BittyParam((byte) 11, misc.getBytes(StandardCharsets.UTF_8)));
                }
            }
            // Not
            if(params.not_ids != null)
            {
                // Each negated field uses the same layout as its positive field, with 12 added to
                // the code; for example, a not-world is code 13 and a world is code 1.
                for(int not_id : params.not_ids)
                {
                    toreturn.add(new BittyParam((byte) 12, new IntUnion(not_id).getBytes()));
                }
            }
            if(params.not_worlds != null)
            {
                for(byte not_world : params.not_worlds)
                {
                    toreturn.add(new BittyParam((byte) 13, new byte[]{not_world}));
                }
            }
            if(params.not_twodcoords != null)
            {
                for(SearchParameters.TwoDimCoord not_two : params.not_twodcoords)
                {
                    byte[] temp = new byte[8];
                    System.arraycopy(new IntUnion(not_two.x).getBytes(), 0, temp, 0, 4);
                    System.arraycopy(new IntUnion(not_two.z).getBytes(), 0, temp, 4, 4);
                    toreturn.add(new BittyParam((byte) 14, temp));
                }
            }
            if(params.not_threedcoords != null)
            {
                for(SearchParameters.ThreeDimCoord not_three : params.not_threedcoords)
                {
                    byte[] temp = new byte[9];
                    System.arraycopy(new IntUnion(not_three.x).getBytes(), 0, temp, 0, 4);
                    temp[4] = not_three.y;
                    System.arraycopy(new IntUnion(not_three.z).getBytes(), 0, temp, 5, 4);
                    toreturn.add(new BittyParam((byte) 15, temp));
                }
            }
            if(params.not_events != null)
            {
                for(SearchParameters.DescriptiveEventtype not_des : params.not_events)
                {
                    byte[] temp = new byte[3];
                    temp[0] = not_des.eventtype;
                    System.arraycopy(new ShortUnion(not_des.plugin).getBytes(), 0, temp, 1, 2);
                    toreturn.add(new BittyParam((byte) 16, temp));
                }
            }
            if(params.not_plugins != null)
            {
                for(short not_plugin : params.not_plugins)
                {
                    toreturn.add(new BittyParam((byte) 17, new ShortUnion(not_plugin).getBytes()));
                }
            }
            if(params.not_players != null)
            {
                for(int not_player : params.not_players)
                {
                    toreturn.add(new BittyParam((byte) 18, new IntUnion(not_player).getBytes()));
                }
            }
            if(params.not_timeranges != null)
            {
                for(int i = 0; i < params.not_timeranges.length; i += 2)
                {
                    byte[] temp = new byte[16];
                    System.arraycopy(new LongUnion(params.not_timeranges[i]).getBytes(), 0, temp, 0, 8);
                    System.arraycopy(new LongUnion(params.not_timeranges[i + 1]).getBytes(), 0, temp, 8, 8);
                    toreturn.add(new BittyParam((byte) 19, temp));
                }
            }
            if(params.not_descitems != null)
            {
                for(SearchParameters.DescriptiveItemtype not_det : params.not_descitems)
                {
                    byte[] temp = new byte[5];
                    System.arraycopy(new IntUnion(not_det.itemtype).getBytes(), 0, temp, 0, 4);
                    temp[4] = not_det.itemmeta;
                    toreturn.add(new BittyParam((byte) 20, temp));
                }
            }
            if(params.not_rawitemtypes != null)
            {
                for(int not_item : params.not_rawitemtypes)
                {
                    toreturn.add(new BittyParam((byte) 21, new IntUnion(not_item).getBytes()));
                }
            }
            if(params.not_rollbacks != null)
            {
                for(short not_rollback : params.not_rollbacks)
                {
                    toreturn.add(new BittyParam((byte) 22, new ShortUnion(not_rollback).getBytes()));
                }
            }
            if(params.not_miscdatas != null)
            {
                for(String not_misc : params.not_miscdatas)
                {
                    toreturn.add(new BittyParam((byte) 23, not_misc.getBytes(StandardCharsets.UTF_8)));
                }
            }
            return toreturn;
        }

        /**
         * Rebuilds a SearchParameters from entries and is the inverse of the method above. Each
         * code's values are collected in list order, and a field with no entries becomes null
         * rather than an empty array; a group holding only world and player entries therefore
         * gives a filter with just those two fields set. The switch skips any code outside 0-23.
         */
        public static SearchParameters convert(LinkedList<BittyParam> params)
        {
            ArrayList<Integer> ids_ar = new ArrayList<>();
            ArrayList<Byte> worlds_ar = new ArrayList<>();
            ArrayList<SearchParameters.TwoDimCoord> two_dim_ar = new ArrayList<>();
            ArrayList<SearchParameters.ThreeDimCoord> three_dim_ar = new ArrayList<>();
            ArrayList<SearchParameters.DescriptiveEventtype> des_ar = new ArrayList<>();
            ArrayList<Short> plugins_ar = new ArrayList<>();
            ArrayList<Integer> players_ar = new ArrayList<>();
            ArrayList<Long> time_ar = new ArrayList<>();
            ArrayList<SearchParameters.DescriptiveItemtype> det_ar = new ArrayList<>();
            ArrayList<Integer> item_ar = new ArrayList<>();
            ArrayList<Short> rollback_ar = new ArrayList<>();
            ArrayList<String> misc_ar = new ArrayList<>();
            ArrayList<Integer> not_ids_ar = new ArrayList<>();
            ArrayList<Byte> not_worlds_ar = new ArrayList<>();
            ArrayList<SearchParameters.TwoDimCoord> not_two_dim_ar = new ArrayList<>();
            ArrayList<SearchParameters.ThreeDimCoord> not_three_dim_ar = new ArrayList<>();
            ArrayList<SearchParameters.DescriptiveEventtype> not_des_ar = new ArrayList<>();
            ArrayList<Short> not_plugins_ar = new ArrayList<>();
            ArrayList<Integer> not_players_ar = new ArrayList<>();
            ArrayList<Long> not_time_ar = new ArrayList<>();
            ArrayList<SearchParameters.DescriptiveItemtype> not_det_ar = new ArrayList<>();
            ArrayList<Integer> not_item_ar = new ArrayList<>();
            ArrayList<Short> not_rollback_ar = new ArrayList<>();
            ArrayList<String> not_misc_ar = new ArrayList<>();
            for(BittyParam param : params)
            {
                // Scratch values shared by the multi-part cases below.
                int aint;
                int bint;
                short ashort;
                long along;
                long blong;
                switch(param.code)
                {
                    case 0:
                        ids_ar.add(new IntUnion(param.data).getInt());
                        break;
                    case 1:
                        worlds_ar.add(param.data[0]);
                        break;
                    case 2:
                        // For code 2, aint is x and bint is z, following the 8-byte layout.
                        aint = new IntUnion(param.data[0], param.data[1], param.data[2], param.data[3]).getInt();
                        bint = new IntUnion(param.data[4], param.data[5], param.data[6], param.data[7]).getInt();
                        two_dim_ar.add(new SearchParameters.TwoDimCoord(aint, bint));
                        break;
                    case 3:
                        aint = new IntUnion(param.data[0], param.data[1], param.data[2], param.data[3]).getInt();
                        // Byte 4 is skipped here because it is passed on its own as y.
                        bint = new IntUnion(param.data[5], param.data[6], param.data[7], param.data[8]).getInt();
                        three_dim_ar.add(new SearchParameters.ThreeDimCoord(aint, param.data[4], bint));
                        break;
                    case 4:
                        ashort = new ShortUnion(param.data[1], param.data[2]).getShort();
                        des_ar.add(new SearchParameters.DescriptiveEventtype(param.data[0], ashort));
                        break;
                    case 5:
                        plugins_ar.add(new ShortUnion(param.data).getShort());
                        break;
                    case 6:
                        players_ar.add(new IntUnion(param.data[0], param.data[1], param.data[2], param.data[3]).getInt());
                        break;
                    case 7:
                        along = new LongUnion(param.data[0], param.data[1], param.data[2], param.data[3],
                                param.data[4], param.data[5], param.data[6], param.data[7]).getLong();
                        blong = new LongUnion(param.data[8], param.data[9], param.data[10], param.data[11],
                                param.data[12], param.data[13], param.data[14], param.data[15]).getLong();
                        // Each code-7 entry adds two longs, which rebuilds the flat start, end
                        // array.
                        time_ar.add(along);
                        time_ar.add(blong);
                        break;
                    case 8:
                        aint = new IntUnion(param.data[0], param.data[1], param.data[2], param.data[3]).getInt();
                        det_ar.add(new SearchParameters.DescriptiveItemtype(aint, param.data[4]));
                        break;
                    case 9:
                        item_ar.add(new IntUnion(param.data).getInt());
                        break;
                    case 10:
                        rollback_ar.add(new ShortUnion(param.data).getShort());
                        break;
                    case 11:
                        misc_ar.add(new String(param.data, StandardCharsets.UTF_8));
                        break;
                    case 12:
                        not_ids_ar.add(new IntUnion(param.data).getInt());
                        break;
                    case 13:
                        not_worlds_ar.add(param.data[0]);
                        break;
                    case 14:
                        aint = new IntUnion(param.data[0], param.data[1], param.data[2], param.data[3]).getInt();
                        bint = new IntUnion(param.data[4], param.data[5], param.data[6], param.data[7]).getInt();
                        not_two_dim_ar.add(new SearchParameters.TwoDimCoord(aint, bint));
                        break;
                    case 15:
                        aint = new IntUnion(param.data[0], param.data[1], param.data[2], param.data[3]).getInt();
                        bint = new IntUnion(param.data[5], param.data[6], param.data[7], param.data[8]).getInt();
                        not_three_dim_ar.add(new SearchParameters.ThreeDimCoord(aint, param.data[4], bint));
                        break;
                    case 16:
                        ashort = new ShortUnion(param.data[1], param.data[2]).getShort();
                        not_des_ar.add(new SearchParameters.DescriptiveEventtype(param.data[0], ashort));
                        break;
                    case 17:
                        not_plugins_ar.add(new ShortUnion(param.data).getShort());
                        break;
                    case 18:
                        not_players_ar.add(new IntUnion(param.data[0], param.data[1], param.data[2], param.data[3]).getInt());
                        break;
                    case 19:
                        along = new LongUnion(param.data[0], param.data[1], param.data[2], param.data[3],
                                param.data[4], param.data[5], param.data[6], param.data[7]).getLong();
                        blong = new LongUnion(param.data[8], param.data[9], param.data[10], param.data[11],
                                param.data[12], param.data[13], param.data[14], param.data[15]).getLong();
                        not_time_ar.add(along);
                        not_time_ar.add(blong);
                        break;
                    case 20:
                        aint = new IntUnion(param.data[0], param.data[1], param.data[2], param.data[3]).getInt();
                        not_det_ar.add(new SearchParameters.DescriptiveItemtype(aint, param.data[4]));
                        break;
                    case 21:
                        not_item_ar.add(new IntUnion(param.data).getInt());
                        break;
                    case 22:
                        not_rollback_ar.add(new ShortUnion(param.data).getShort());
                        break;
                    case 23:
                        not_misc_ar.add(new String(param.data, StandardCharsets.UTF_8));
                        break;
                }
            }
            // Primitive fields are copied out of boxed lists one by one, while object fields use
            // toArray; both give null when their list is empty.
            int[] ids;
            if(ids_ar.isEmpty())
                ids = null;
            else
            {
                ids = new int[ids_ar.size()];
                for(int i = 0; i < ids_ar.size(); i ++)
                    ids[i] = ids_ar.get(i);
            }
            byte[] worlds;
            if(worlds_ar.isEmpty())
                worlds = null;
            else
            {
                worlds = new byte[worlds_ar.size()];
                for(int i = 0; i < worlds_ar.size(); i ++)
                    worlds[i] = worlds_ar.get(i);
            }
            SearchParameters.TwoDimCoord[] two_dim = two_dim_ar.isEmpty() ? null :
                    two_dim_ar.toArray(new SearchParameters.TwoDimCoord[two_dim_ar.size()]);
            SearchParameters.ThreeDimCoord[] three_dim = three_dim_ar.isEmpty() ? null :
                    three_dim_ar.toArray(new SearchParameters.ThreeDimCoord[three_dim_ar.size()]);
            SearchParameters.DescriptiveEventtype[] des = des_ar.isEmpty() ? null :
                    des_ar.toArray(new SearchParameters.DescriptiveEventtype[des_ar.size()]);
            short[] plugins;
            if(plugins_ar.isEmpty())
                plugins = null;
            else
            {
                plugins = new short[plugins_ar.size()];
                for(int i = 0; i < plugins_ar.size(); i ++)
                    plugins[i] = plugins_ar.get(i);
            }
            int[] players;
            if(players_ar.isEmpty())
                players = null;
            else
            {
                players = new int[players_ar.size()];
                for(int i = 0; i < players_ar.size(); i ++)
                    players[i] = players_ar.get(i);
            }
            long[] time;
            if(time_ar.isEmpty())
                time = null;
            else
            {
                time = new long[time_ar.size()];
                for(int i = 0; i < time_ar.size(); i ++)
                    time[i] = time_ar.get(i);
            }
            SearchParameters.DescriptiveItemtype[] det = det_ar.isEmpty() ? null :
                    det_ar.toArray(new SearchParameters.DescriptiveItemtype[det_ar.size()]);
            int[] item;
            if(item_ar.isEmpty())
                item = null;
            else
            {
                item = new int[item_ar.size()];
                for(int i = 0; i < item_ar.size(); i ++)
                    item[i] = item_ar.get(i);
            }
            short[] rollback;
            if(rollback_ar.isEmpty())
                rollback = null;
            else
            {
                rollback = new short[rollback_ar.size()];
                for(int i = 0; i < rollback_ar.size(); i ++)
                    rollback[i] = rollback_ar.get(i);
            }
            String[] misc = misc_ar.isEmpty() ? null : misc_ar.toArray(new String[misc_ar.size()]);

            int[] not_ids;
            if(not_ids_ar.isEmpty())
                not_ids = null;
            else
            {
                not_ids = new int[not_ids_ar.size()];
                for(int i = 0; i < not_ids_ar.size(); i ++)
                    not_ids[i] = not_ids_ar.get(i);
            }
            byte[] not_worlds;
            if(not_worlds_ar.isEmpty())
                not_worlds = null;
            else
            {
                not_worlds = new byte[not_worlds_ar.size()];
                for(int i = 0; i < not_worlds_ar.size(); i ++)
                    not_worlds[i] = not_worlds_ar.get(i);
            }
            SearchParameters.TwoDimCoord[] not_two_dim = not_two_dim_ar.isEmpty() ? null :
                    not_two_dim_ar.toArray(new SearchParameters.TwoDimCoord[not_two_dim_ar.size()]);
            SearchParameters.ThreeDimCoord[] not_three_dim = not_three_dim_ar.isEmpty() ? null :
                    not_three_dim_ar.toArray(new SearchParameters.ThreeDimCoord[not_three_dim_ar.size()]);
            SearchParameters.DescriptiveEventtype[] not_des = not_des_ar.isEmpty() ? null :
                    not_des_ar.toArray(new SearchParameters.DescriptiveEventtype[not_des_ar.size()]);
            short[] not_plugins;
            if(not_plugins_ar.isEmpty())
                not_plugins = null;
            else
            {
                not_plugins = new short[not_plugins_ar.size()];
                for(int i = 0; i < not_plugins_ar.size(); i ++)
                    not_plugins[i] = not_plugins_ar.get(i);
            }
            int[] not_players;
            if(not_players_ar.isEmpty())
                not_players = null;
            else
            {
                not_players = new int[not_players_ar.size()];
                for(int i = 0; i < not_players_ar.size(); i ++)
                    not_players[i] = not_players_ar.get(i);
            }
            long[] not_time;
            if(not_time_ar.isEmpty())
                not_time = null;
            else
            {
                not_time = new long[not_time_ar.size()];
                for(int i = 0; i < not_time_ar.size(); i ++)
                    not_time[i] = not_time_ar.get(i);
            }
            SearchParameters.DescriptiveItemtype[] not_det = not_det_ar.isEmpty() ? null :
                    not_det_ar.toArray(new SearchParameters.DescriptiveItemtype[not_det_ar.size()]);
            int[] not_item;
            if(not_item_ar.isEmpty())
                not_item = null;
            else
            {
                not_item = new int[not_item_ar.size()];
                for(int i = 0; i < not_item_ar.size(); i ++)
                    not_item[i] = not_item_ar.get(i);
            }
            short[] not_rollback;
            if(not_rollback_ar.isEmpty())
                not_rollback = null;
            else
            {
                not_rollback = new short[not_rollback_ar.size()];
                for(int i = 0; i < not_rollback_ar.size(); i ++)
                    not_rollback[i] = not_rollback_ar.get(i);
            }
            String[] not_misc = not_misc_ar.isEmpty() ? null : not_misc_ar.toArray(new String[not_misc_ar.size()]);

            return new SearchParameters(ids, worlds, two_dim, three_dim, des, plugins, players, time,
                    det, item, rollback, misc, not_ids, not_worlds, not_two_dim, not_three_dim, not_des, not_plugins,
                    not_players, not_time, not_det, not_item, not_rollback, not_misc);
        }

        /**
         * Counts the search in pools and, once any of its entries is popular, rebuilds the group
         * tree. The answer is the cached list of the largest computed group that lies inside this
         * search. The method returns null when no entry passes the threshold, when no cached group
         * fits, or when a fitting group's search has not finished.
         */
        public int[] addSearch(LinkedList<BittyParam> data, final Creamy injectionPoint)
        {
            int[] toreturn = null;
            ArrayList<BittyParam> toexplore = new ArrayList<>();
            for(BittyParam datum : data)
            {
                // The set holds the serial only once, so a value that appears twice in one search
                // counts once.
                if(!pools.containsKey(datum))
                    pools.put(datum, new HashSet<Integer>());
                pools.get(datum).add(this.serial);
                // An entry becomes a starting point once more than 20 retained searches, this one
                // included, have used it; for example, the 21st retained search containing world 1
                // triggers exploration.
                if(pools.get(datum).size() > 20)
                    toexplore.add(datum);
            }
            if(!toexplore.isEmpty())
            {
                // Ranks every known entry, not only the entries of this search, with the most used
                // first. Groups can therefore hold entries this search lacks, and the subset check
                // below filters those groups out.
                final ArrayList<Map.Entry<BittyParam, Set<Integer>>> ranked = new ArrayList<>(pools.size());
                ranked.addAll(pools.entrySet());
                Collections.sort(ranked, new Comparator<Map.Entry<BittyParam, Set<Integer>>>()
                {
                    @Override
                    public int compare(Map.Entry<BittyParam, Set<Integer>> o1, Map.Entry<BittyParam, Set<Integer>> o2)
                    {
                        return -Integer.compare(o1.getValue().size(), o2.getValue().size());
                    }
                });

                // Finds each popular entry's position in ranked. The search always succeeds
                // because the entry was added to pools above. tag pairs an entry only with entries
                // ranked after it, so every group is found from its highest-ranked member.
                ArrayList<Integer> indexed = new ArrayList<>(toexplore.size());
                for(BittyParam datum : toexplore)
                {
                    int tindex = -1;
                    for(int i = 0; i < ranked.size(); i ++)
                    {
                        if(ranked.get(i).getKey().equals(datum))
                        {
                            tindex = i;
                            break;
                        }
                    }
                    indexed.add(tindex);
                }

                // Starting entries are taken from the highest index down, so the least used come
                // first. Collections.sort is stable, so this order decides how groups of equal
                // size line up after the size sort.
                Collections.sort(indexed, new Comparator<Integer>()
                {
                    @Override
                    public int compare(Integer o1, Integer o2)
                    {
                        return -Integer.compare(o1, o2);
                    }
                });

                LinkedList<LinkedList<BittyParam>> accumulator = new LinkedList<>();

                for(Integer index : indexed)
                {
                    LinkedList<BittyParam> vals = new LinkedList<>();
                    // The return value of tag for a one-entry start is ignored, so a single entry
                    // never becomes a group, and every group has at least two entries.
                    vals.add(ranked.get(index).getKey());
                    tag(ranked, ranked.get(index).getValue(), index, vals, accumulator);
                }

                // Puts the largest groups first, so the lookup below takes the most specific
                // cached list that fits.
                Collections.sort(accumulator, new Comparator<LinkedList<BittyParam>>()
                {
                    @Override
                    public int compare(LinkedList<BittyParam> o1, LinkedList<BittyParam> o2)
                    {
                        return -Integer.compare(o1.size(), o2.size());
                    }
                });

                nextMatch: for(LinkedList<BittyParam> match : accumulator)
                {
                    // Reads from the tree an earlier call built; a group found for the first time
                    // has no Data yet and is skipped.
                    Data hotdata = get(match);
                    if(hotdata == null)
                    {
                        continue;
                    }
                    // Accepts the group only if each of its entries also appears in this search's
                    // list.
                    nextHot: for(BittyParam hot : match)
                    {
                        for(BittyParam param : data)
                        {
                            if(hot.equals(param))
                                continue nextHot;
                        }
                        continue nextMatch;
                    }
                    // The Data exists, but its background search has not delivered results yet.
                    if(hotdata.data == null)
                    {
                        continue;
                    }
                    if(!hotdata.buffer.isEmpty())
                    {
                        // Locks the synchronized list's own monitor, so the removal loop and the
                        // iteration below act on one consistent list.
                        synchronized(hotdata.buffer)
                        {
                            // On the first drain after the results arrive, buffered numbers no
                            // greater than the last cached number are dropped, because events
                            // buffered while the search ran may already be in its results. For
                            // example, if data ends at 500 and the buffer holds 498, 501 and 502,
                            // then 498 is dropped and 501 and 502 are appended. The loop stops at
                            // the first buffered number above that last value.
                            if(!hotdata.cleared)
                            {
                                if(hotdata.data.length > 0)
                                {
                                    int big = hotdata.data[hotdata.data.length - 1];

                                    while(!hotdata.buffer.isEmpty() && hotdata.buffer.get(0) <= big)
                                    {
                                        hotdata.buffer.remove(0);
                                    }
                                }

                                // The flag is set even when data is empty, so later drains append
                                // the whole buffer without this check.
                                hotdata.cleared = true;
                            }
                            int[] iarray = new int[hotdata.buffer.size()];
                            int counter = 0;
                            for(Integer val : hotdata.buffer)
                                iarray[counter ++] = val;
                            hotdata.buffer.clear();
                            hotdata.data = APIUtil.concat(hotdata.data, iarray);
                        }
                    }
                    // The caller gets a copy, so changing the returned array leaves the cache as
                    // it was.
                    toreturn = Arrays.copyOf(hotdata.data, hotdata.data.length);
                    break;
                }
                // The new tree is built in base, apart from routing, so the get calls below still
                // see the previous tree and can carry its Data objects over.
                LinkedList<Runnable> tasks = new LinkedList<>();
                Map<BittyParam, Node> base = new HashMap<>();
                for(final LinkedList<BittyParam> cream : accumulator)
                {
                    Map<BittyParam, Node> map = base;
                    Iterator<BittyParam> it = cream.iterator();
                    // Creates the intermediate nodes and their child maps along the sorted path;
                    // groups with a shared prefix share those nodes.
                    for(int i = 0; i < cream.size() - 1; i ++)
                    {
                        BittyParam temp = it.next();
                        if(!map.containsKey(temp))
                            map.put(temp, new Node());
                        if(map.get(temp).nodes == null)
                            map.get(temp).nodes = new HashMap<>();
                        map = map.get(temp).nodes;
                    }

                    if(!map.containsKey(cream.getLast()))
                        map.put(cream.getLast(), new Node());

                    Node node = map.get(cream.getLast());


                    // Reusing the old Data keeps its cached array and its buffer, even while it
                    // still waits on its search. Otherwise a fresh Data with an empty buffer
                    // starts collecting matching events at once, before its search runs.
                    Data results = get(cream);
                    if(results != null)
                    {
                        node.data = results;
                    }
                    else
                    {
                        node.data = new Data(convert(cream));
                        tasks.add(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // compute runs inside the task without the lock; asyncInject takes
                                // the write lock only after compute returns.
                                injectionPoint.asyncInject(cream, compute(cream));
                            }
                        });
                    }
                }
                // After the swap, any group that is not in accumulator leaves the tree together
                // with its Data, and addEvent stops buffering for it.
                routing = base;
                if(!tasks.isEmpty())
                {
                    WatchFox.instance.executor.invokeAsynchronously(tasks);
                }
            }
            // Only the latest 100 searches stay in the pools. Once 100 are held, the oldest
            // serial, serial - 100, is removed before this one is counted. For example, at
            // serial 250, serial 150 is evicted.
            if(count == 100)
            {
                eliminate(serial - 100);
                count --;
            }
            // Both counters advance on every call, whether or not exploration ran.
            count ++;
            serial ++;
            return toreturn;
        }








        /**
         * Cached state of one group. data holds the event numbers from the background search and
         * stays null until they arrive; buffer collects the numbers of matching events added since
         * the Data was created; params is the filter that addEventRecur tests; cleared records
         * whether the overlap between buffer and data has been removed.
         */
        public static class Data
        {
            public int[] data;
            public final List<Integer> buffer;
            public final SearchParameters params;

            public boolean cleared = false;


            public Data(SearchParameters params)
            {
                this.params = params;
                // The list is synchronized because addEvent appends to it from several threads
                // that hold only the read lock.
                buffer = Collections.synchronizedList(new LinkedList<Integer>());
            }
        }

        /**
         * A position in the routing tree: data is set only where a group ends, and nodes only
         * where a longer group continues through it.
         */
        public static class Node
        {
            @Nullable
            public Data data;
            public Map<BittyParam, Node> nodes;
        }




        /**
         * Returns a new set of the elements of a that are also in b, without changing either
         * input; the work grows with the size of a.
         */
        public static <T> Set<T> intersection(Set<T> a, Set<T> b)
        {
            HashSet<T> temp = new HashSet<>();
            for(T element : a)
                if(b.contains(element))
                    temp.add(element);
            return temp;
        }

        // Recursively collects parameter combinations that share enough searches; returns false if a deeper combination covers this one
        public static boolean tag(ArrayList<Map.Entry<BittyParam, Set<Integer>>> data, Set<Integer> intersection,
                                   int offset, LinkedList<BittyParam> vals, LinkedList<LinkedList<BittyParam>> accumulator)
        {
            // uncovered stays true unless some extension keeps nearly all of this group's
            // searches; the caller stores the current group only when it is true.
            boolean uncovered = true;
            // Only entries ranked after offset are tried, so each group is built in ranking order
            // and reached along a single path.
            for(int i = offset + 1; i < data.size(); i ++)
            {
                Set<Integer> shared = intersection(intersection, data.get(i).getValue());
                // An entry is added only if more than 10 searches share the whole extended group.
                if(shared.size() > 10)
                {
                    // If the extension loses at most 10 searches, the current group counts as
                    // covered. For example, with 30 shared searches, an entry sharing 25 both
                    // extends the group and marks it covered, while one sharing 15 extends it but
                    // leaves it uncovered.
                    if(shared.size() >= intersection.size() - 10)
                        uncovered = false;
                    // Each branch extends its own copy, so sibling branches do not see each
                    // other's entries.
                    LinkedList<BittyParam> vals2 = (LinkedList<BittyParam>) vals.clone();
                    vals2.add(data.get(i).getKey());
                    if(tag(data, shared, i, vals2, accumulator))
                    {
                        // Sorting puts the group in BittyParam order, the same order that get and
                        // the tree builder follow.
                        Collections.sort(vals2);
                        accumulator.add(vals2);
                    }
                }
            }
            return uncovered;
        }

        /**
         * Removes one search serial from every pool and deletes the pools left empty, so an entry
         * that no retained search uses stops being ranked or explored.
         */
        public void eliminate(int num)
        {
            Iterator<Map.Entry<BittyParam, Set<Integer>>> it = pools.entrySet().iterator();
            while(it.hasNext())
            {
                Set<Integer> temp = it.next().getValue();
                temp.remove(num);
                if(temp.isEmpty())
                    it.remove();
            }
        }
    }
}
