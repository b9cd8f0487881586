/*
 * Holds the include and exclude filters of a search and decides whether a logged event passes
 * them. The constructor stores each filter array as given, except the time filters: included and
 * excluded time pairs are merged into one sorted list of disjoint included pairs. doesMatch then
 * checks an event against every filter category in turn and rejects it on the first one it fails.
 * Nested value types carry coordinates, event types, item types and time ranges, each with
 * value-based equality. clone, equals and hashCode work over all twenty-four arrays.
 */
package net.welsarel.mc.watchfox.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Object to transfer all the different parameters that may come from a search command or string.
 */
public final class SearchParameters implements Cloneable{
    /**
     * A non-null include array lets an event through only if it equals at least one entry; null
     * leaves that property unconstrained. ids are checked against the event's event field, not
     * against a separate identifier.
     */
    public final @Nullable int[] ids;
    public final @Nullable byte[] worlds;
    public final @Nullable TwoDimCoord[] twodcoords;
    public final @Nullable ThreeDimCoord[] threedcoords;
    public final @Nullable DescriptiveEventtype[] events;
    public final @Nullable short[] plugins;
    public final @Nullable int[] players;
    /**
     * Flat start/end pairs with inclusive bounds. When set, they are sorted by start, do not
     * overlap, and no pair begins where the previous one ends, because the constructor normalizes
     * them.
     */
    public final @Nullable long[] timeranges;
    public final @Nullable DescriptiveItemtype[] descitems;
    public final @Nullable int[] rawitemtypes;
    public final @Nullable short[] rollbacks;
    public final @Nullable String[] miscdatas;
    /**
     * A non-null exclude array rejects an event that equals any entry. An empty exclude array
     * rejects nothing.
     */
    public final @Nullable int[] not_ids;
    public final @Nullable byte[] not_worlds;
    public final @Nullable TwoDimCoord[] not_twodcoords;
    public final @Nullable ThreeDimCoord[] not_threedcoords;
    public final @Nullable DescriptiveEventtype[] not_events;
    public final @Nullable short[] not_plugins;
    public final @Nullable int[] not_players;
    /**
     * Always null when timeranges is set, because the exclusions are then folded into timeranges
     * by the constructor.
     */
    public final @Nullable long[] not_timeranges;
    public final @Nullable DescriptiveItemtype[] not_descitems;
    public final @Nullable int[] not_rawitemtypes;
    public final @Nullable short[] not_rollbacks;
    public final @Nullable String[] not_miscdatas;

    /**
     * Every array except the time pairs is stored by reference, so later changes by the caller are
     * visible here. Both time arrays must have even length, or the pair loops index past the end
     * and throw.
     */
    public SearchParameters(@Nullable int[] ids,@Nullable byte[] worlds, @Nullable TwoDimCoord[] twodcoords, @Nullable ThreeDimCoord[] threedcoords, @Nullable DescriptiveEventtype[] events, @Nullable short[] plugins, @Nullable int[] players, @Nullable long[] timeranges, @Nullable DescriptiveItemtype[] descitems, @Nullable  int[] rawitemtypes, @Nullable short[] rollbacks, @Nullable String[] miscdatas,  @Nullable int[] not_ids,@Nullable byte[] not_worlds, @Nullable TwoDimCoord[] not_twodcoords, @Nullable ThreeDimCoord[] not_threedcoords, @Nullable DescriptiveEventtype[] not_events, @Nullable short[] not_plugins, @Nullable int[] not_players, @Nullable long[] not_timeranges, @Nullable DescriptiveItemtype[] not_descitems, @Nullable  int[] not_rawitemtypes, @Nullable short[] not_rollbacks, @Nullable String[] not_miscdatas) {

        //Timeranges logic: subtract the excluded ranges from the included ones and merge adjacent pieces
        if(timeranges != null) {
            ArrayList<TimeRange> timear = new ArrayList<>();
            ArrayList<TimeRange> not_timear = new ArrayList<>();

            // Element i is a start and element i+1 its end; for example {10,30,40,50} becomes
            // ranges [10,30] and [40,50].
            for (int i = 0; i < timeranges.length; i += 2) {
                timear.add(new TimeRange(timeranges[i], timeranges[i + 1]));
            }
            if (not_timeranges != null) {
                for (int i = 0; i < not_timeranges.length; i += 2) {
                    not_timear.add(new TimeRange(not_timeranges[i], not_timeranges[i + 1]));
                }
            }
            // Every start and end of either list becomes a breakpoint. The set drops duplicates,
            // so a point shared by several ranges is visited only once in the sweep.
            HashSet<Long> pointset = new HashSet<Long>();
            for (TimeRange tr : timear) {
                pointset.add(tr.a);
                pointset.add(tr.b);
            }
            for (TimeRange tr : not_timear) {
                pointset.add(tr.a);
                pointset.add(tr.b);
            }

            long[] points = new long[pointset.size()];
            int counter = 0;
            for (Long point : pointset) {
                points[counter++] = point;
            }
            // The sweep below takes ranges from the front of each list when their start equals the
            // current point. That only works with both lists sorted by start and the points sorted
            // ascending.
            Arrays.sort(points);
            Collections.sort(timear);
            Collections.sort(not_timear);
            // Ranges that are open at the current point: started at or before it and not yet
            // ended.
            List<TimeRange> whitetime = new LinkedList<TimeRange>();
            List<TimeRange> blacktime = new LinkedList<TimeRange>();
            ArrayList<TimeRange> accumulator = new ArrayList<TimeRange>();


            // Sweep over consecutive breakpoints. A segment [points[i], points[i+1]] is kept when
            // some included range covers it and no excluded range does. For include [10,30] and
            // exclude [20,25], the points 10,20,25,30 keep [10,20] and [25,30].
            for (int i = 0; i < points.length; i++) {
                while (!timear.isEmpty() && timear.get(0).a == points[i]) {
                    whitetime.add(timear.remove(0));
                }
                while (!not_timear.isEmpty() && not_timear.get(0).a == points[i]) {
                    blacktime.add(not_timear.remove(0));
                }
                // Ranges are added before ended ones are removed. A range whose start equals its
                // end is therefore added and dropped in the same step and contributes nothing.
                Iterator<TimeRange> it = whitetime.iterator();
                while (it.hasNext()) {
                    if (it.next().b == points[i]) {
                        it.remove();
                    }
                }
                Iterator<TimeRange> it2 = blacktime.iterator();
                while (it2.hasNext()) {
                    if (it2.next().b == points[i]) {
                        it2.remove();
                    }
                }
                // The last breakpoint has no following point, so no segment can start there.
                if (blacktime.isEmpty() && !whitetime.isEmpty() && (i != points.length - 1)) {
                    accumulator.add(new TimeRange(points[i], points[i + 1]));
                }
            }

            // Joins kept segments that touch end to start into one pair. Include [10,20] and
            // [20,30] yield segments [10,20] and [20,30], which merge into 10,30.
            ArrayList<Long> results = new ArrayList<Long>();

            for (int i = 0; i < accumulator.size(); i++) {
                results.add(accumulator.get(i).a);
                long end = accumulator.get(i).b;
                while (i < accumulator.size() - 1 && accumulator.get(i + 1).a == end) {
                    end = accumulator.get(i + 1).b;
                    i++;
                }
                results.add(accumulator.get(i).b);
            }

            // If nothing survives, this is an empty array rather than null, and doesMatch then
            // rejects every event.
            this.timeranges = new long[results.size()];
            for (int i = 0; i < results.size(); i++) {
                this.timeranges[i] = results.get(i);
            }
            // The exclusions are already subtracted, so keeping them would only repeat the check.
            this.not_timeranges = null;
        }else{
            // Without included ranges there is nothing to subtract from, so the exclusions are
            // kept as raw pairs and checked directly in doesMatch.
            this.timeranges = null;
            this.not_timeranges = not_timeranges;
        }

        this.ids = ids;
        this.worlds = worlds;
        this.twodcoords = twodcoords;
        this.threedcoords = threedcoords;
        this.events = events;
        this.plugins = plugins;
        this.players = players;
        this.descitems = descitems;
        this.rawitemtypes = rawitemtypes;
        this.rollbacks = rollbacks;
        this.miscdatas = miscdatas;

        this.not_ids = not_ids;
        this.not_worlds = not_worlds;
        this.not_twodcoords = not_twodcoords;
        this.not_threedcoords = not_threedcoords;
        this.not_events = not_events;
        this.not_plugins = not_plugins;
        this.not_players = not_players;
        this.not_descitems = not_descitems;
        this.not_rawitemtypes = not_rawitemtypes;
        this.not_rollbacks = not_rollbacks;
        this.not_miscdatas = not_miscdatas;
    }

    @Override
    public SearchParameters clone(){
        // Copies each array, so array contents are not shared with this instance, but the elements
        // of object arrays are. The copy goes back through the constructor, so the time
        // normalization runs again on pairs that are already disjoint and non-touching, and it
        // yields the same pairs.
        return new SearchParameters(
                ids == null ? null : Arrays.copyOf(ids, ids.length),
                worlds == null ? null : Arrays.copyOf(worlds, worlds.length),
                twodcoords == null ? null : Arrays.copyOf(twodcoords, twodcoords.length),
                threedcoords == null ? null : Arrays.copyOf(threedcoords, threedcoords.length),
                events == null ? null : Arrays.copyOf(events, events.length),
                plugins == null ? null : Arrays.copyOf(plugins, plugins.length),
                players == null ? null : Arrays.copyOf(players, players.length),
                timeranges == null ? null : Arrays.copyOf(timeranges, timeranges.length),
                descitems == null ? null : Arrays.copyOf(descitems, descitems.length),
                rawitemtypes == null ? null : Arrays.copyOf(rawitemtypes, rawitemtypes.length),
                rollbacks == null ? null : Arrays.copyOf(rollbacks, rollbacks.length),
                miscdatas == null ? null : Arrays.copyOf(miscdatas, miscdatas.length),
                not_ids == null ? null : Arrays.copyOf(not_ids, not_ids.length),
                not_worlds == null ? null : Arrays.copyOf(not_worlds, not_worlds.length),
                not_twodcoords == null ? null : Arrays.copyOf(not_twodcoords, not_twodcoords.length),
                not_threedcoords == null ? null : Arrays.copyOf(not_threedcoords, not_threedcoords.length),
                not_events == null ? null : Arrays.copyOf(not_events, not_events.length),
                not_plugins == null ? null : Arrays.copyOf(not_plugins, not_plugins.length),
                not_players == null ? null : Arrays.copyOf(not_players, not_players.length),
                not_timeranges == null ? null : Arrays.copyOf(not_timeranges, not_timeranges.length),
                not_descitems == null ? null : Arrays.copyOf(not_descitems, not_descitems.length),
                not_rawitemtypes == null ? null : Arrays.copyOf(not_rawitemtypes, not_rawitemtypes.length),
                not_rollbacks == null ? null : Arrays.copyOf(not_rollbacks, not_rollbacks.length),
                not_miscdatas == null ? null : Arrays.copyOf(not_miscdatas, not_miscdatas.length));
    }

    /**
     * Applies every category in a fixed order and returns false at the first failed check. Within
     * a category, entries are alternatives (OR), and across categories all must hold (AND).
     * Exclude lists reject an event on any single hit.
     */
    public boolean doesMatch(@NotNull WatchFoxEvent wfe){
        if(ids != null){
            boolean passed = false;
            for(int idint : ids){
                if(wfe.event == idint){
                    passed = true;
                    break;
                }
            }
            if(!passed){
                return false;
            }
        }
        if(not_ids != null){
            for(int not_idint : not_ids){
                if(wfe.event == not_idint){
                    return false;
                }
            }
        }

        if(worlds != null){
            boolean passed = false;
            for(byte worldbyte : worlds){
                if(wfe.world == worldbyte){
                    passed = true;
                    break;
                }
            }
            if(!passed){
                return false;
            }
        }
        if(not_worlds != null){
            for(byte worldbyte : not_worlds){
                if(wfe.world == worldbyte){
                    return false;
                }
            }
        }

        // Two-dimensional and three-dimensional coordinates form one combined alternative. An
        // event passes if it matches x and z of any 2D entry, or x, y and z of any 3D entry.
        if(twodcoords != null || threedcoords != null){
            boolean passed = false;
            if(twodcoords != null) {
                for (TwoDimCoord tdc : twodcoords) {
                    if (wfe.x == tdc.x && wfe.z == tdc.z) {
                        passed = true;
                        break;
                    }
                }
            }
            if(threedcoords != null && !passed) {
                for (ThreeDimCoord tdc : threedcoords) {
                    if (wfe.x == tdc.x && wfe.y == tdc.y && wfe.z == tdc.z) {
                        passed = true;
                        break;
                    }
                }
            }
            if(!passed){
                return false;
            }
        }
        // Each exclude coordinate list rejects on its own, so an exclusion applies even when no
        // include coordinates are set.
        if(not_twodcoords != null){
            for(TwoDimCoord tdc : not_twodcoords){
                if(wfe.x == tdc.x && wfe.z == tdc.z){
                    return false;
                }
            }
        }
        if(not_threedcoords != null){
            for(ThreeDimCoord tdc : not_threedcoords){
                if(wfe.x == tdc.x && wfe.y == tdc.y && wfe.z == tdc.z){
                    return false;
                }
            }
        }

        // Event types and plugins form one combined alternative. An event type entry needs both
        // its type and its plugin to match, while a plugin entry accepts any type from that
        // plugin.
        if(events != null || plugins != null){
            boolean passed = false;
            if(events != null) {
                for (DescriptiveEventtype desevent : events) {
                    if (wfe.eventtype == desevent.eventtype && wfe.plugin == desevent.plugin) {
                        passed = true;
                        break;
                    }
                }
            }
            if(plugins != null && !passed) {
                for (short pluginshort : plugins) {
                    if (wfe.plugin == pluginshort) {
                        passed = true;
                        break;
                    }
                }
            }
            if(!passed){
                return false;
            }
        }
        if(not_events != null){
            for(DescriptiveEventtype desevent : not_events){
                if(wfe.eventtype == desevent.eventtype && wfe.plugin == desevent.plugin){
                    return false;
                }
            }
        }
        if(not_plugins != null){
            for(short pluginshort : not_plugins){
                if(wfe.plugin == pluginshort){
                    return false;
                }
            }
        }

        if(players != null){
            boolean passed = false;
            for(int playerint : players){
                if(wfe.playerid == playerint){
                    passed = true;
                    break;
                }
            }
            if(!passed){
                return false;
            }
        }
        if(not_players != null){
            for(int playerint : not_players){
                if(wfe.playerid == playerint){
                    return false;
                }
            }
        }

        // Both ends are inclusive. With pairs {10,20}, times 10 and 20 both pass while 21 does
        // not.
        if(timeranges != null){
            boolean passed = false;
            for(int i = 0; i < timeranges.length; i = i+2){
                if(wfe.time >= timeranges[i] && wfe.time <= timeranges[i+1]){
                    passed = true;
                    break;
                }
            }
            if(!passed){
                return false;
            }
        }
        if(not_timeranges != null){
            for(int i = 0; i < not_timeranges.length; i= i+2){
                if(wfe.time >= not_timeranges[i] && wfe.time <= not_timeranges[i+1]){
                    return false;
                }
            }
        }

        // Descriptive items require the item type and the meta to match, while raw item types
        // match on the type alone. Either one satisfies the category.
        if(descitems != null || rawitemtypes != null){
            boolean passed = false;
            if(descitems != null) {
                for (DescriptiveItemtype descitem : descitems) {
                    if (wfe.itemtype == descitem.itemtype && wfe.itemmeta == descitem.itemmeta) {
                        passed = true;
                        break;
                    }
                }
            }
            if(rawitemtypes != null && !passed) {
                for (int itemint : rawitemtypes) {
                    if (wfe.itemtype == itemint) {
                        passed = true;
                        break;
                    }
                }
            }
            if(!passed){
                return false;
            }
        }
        if(not_descitems != null){
            for(DescriptiveItemtype descitem : not_descitems){
                if(wfe.itemtype == descitem.itemtype && wfe.itemmeta == descitem.itemmeta) {
                    return false;
                }
            }
        }
        if(not_rawitemtypes != null){
            for(int itemint: not_rawitemtypes){
                if(wfe.itemtype == itemint){
                    return false;
                }
            }
        }

        //A rollback value of 0 in the filter matches any rollback; without a filter rolled back events never match
        if(rollbacks != null){
            boolean passed = false;
            for(short rollbackshort : rollbacks){
                if(wfe.rollback == rollbackshort || rollbackshort == 0){
                    passed = true;
                    break;
                }
            }
            if(!passed){
                return false;
            }
        }else{
            if(wfe.rollback > 0){
                return false;
            }
        }
        if(not_rollbacks != null){
            for(short rollbackshort : not_rollbacks){
                if(wfe.rollback == rollbackshort){
                    return false;
                }
            }
        }
        
        // Each entry is a case-insensitive substring test against the event's misc text. For
        // example, "Stone" matches misc "placed stone block".
        if(miscdatas != null){
            boolean passed = false;
            for(String data : miscdatas){
                if(wfe.getMiscAsString().toLowerCase().contains(data.toLowerCase())){
                    passed = true;
                    break;
                }
            }
            if(!passed){
                return false;
            }
        }
        if(not_miscdatas != null){
            for(String data : not_miscdatas){
                if(wfe.getMiscAsString().toLowerCase().contains(data.toLowerCase())){
                    return false;
                }
            }
        }
        // Reached only when no category rejected the event, including when every filter is null
        // and the event has no positive rollback.
        return true;
    }

    /**
     * A start/end pair used only as a working value while the constructor normalizes time ranges.
     */
    public static class TimeRange implements Comparable<TimeRange>{
        public final long a,b;

        public TimeRange(long a, long b){
            this.a = a;
            this.b = b;
        }

        /**
         * Orders by start alone. Ranges with equal starts compare as equal, and the stable
         * Collections.sort keeps their input order.
         */
        @Override
        public int compareTo(TimeRange that) {
            return Long.compare(this.a, that.a);
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TimeRange timeRange = (TimeRange) o;

            return a == timeRange.a && b == timeRange.b;

        }

        @Override
        public int hashCode() {
            // Folds the high and low 32 bits of each long, then combines the two values with the
            // usual 31 multiplier, consistent with equals on both fields.
            int result = (int) (a ^ (a >>> 32));
            result = 31 * result + (int) (b ^ (b >>> 32));
            return result;
        }
    }

    /**
     * Array comparison is element by element and in order. Two searches with the same entries
     * listed in a different order are not equal.
     */
    @Override
    public boolean equals(Object o){
        if(this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SearchParameters that = (SearchParameters) o;

        return Arrays.equals(descitems, that.descitems)
                && Arrays.equals(events, that.events)
                && Arrays.equals(ids, that.ids)
                && Arrays.equals(miscdatas, that.miscdatas)
                && Arrays.equals(not_descitems, that.not_descitems)
                && Arrays.equals(not_events, that.not_events)
                && Arrays.equals(not_ids, that.not_ids)
                && Arrays.equals(not_miscdatas, that.not_miscdatas)
                && Arrays.equals(not_players, that.not_players)
                && Arrays.equals(not_plugins, that.not_plugins)
                && Arrays.equals(not_rawitemtypes, that.not_rawitemtypes)
                && Arrays.equals(not_rollbacks, that.not_rollbacks)
                && Arrays.equals(not_threedcoords, that.not_threedcoords)
                && Arrays.equals(not_timeranges, that.not_timeranges)
                && Arrays.equals(not_twodcoords, that.not_twodcoords)
                && Arrays.equals(not_worlds, that.not_worlds)
                && Arrays.equals(players, that.players)
                && Arrays.equals(plugins, that.plugins)
                && Arrays.equals(rawitemtypes, that.rawitemtypes)
                && Arrays.equals(rollbacks, that.rollbacks)
                && Arrays.equals(threedcoords, that.threedcoords)
                && Arrays.equals(timeranges, that.timeranges)
                && Arrays.equals(twodcoords, that.twodcoords)
                && Arrays.equals(worlds, that.worlds);

    }

    /**
     * Uses the same twenty-four arrays as equals, with null contributing 0, so equal instances
     * always produce equal hashes.
     */
    @Override
    public int hashCode() {
        int result = ids != null ? Arrays.hashCode(ids) : 0;
        result = 31 * result + (worlds != null ? Arrays.hashCode(worlds) : 0);
        result = 31 * result + (twodcoords != null ? Arrays.hashCode(twodcoords) : 0);
        result = 31 * result + (threedcoords != null ? Arrays.hashCode(threedcoords) : 0);
        result = 31 * result + (events != null ? Arrays.hashCode(events) : 0);
        result = 31 * result + (plugins != null ? Arrays.hashCode(plugins) : 0);
        result = 31 * result + (players != null ? Arrays.hashCode(players) : 0);
        result = 31 * result + (timeranges != null ? Arrays.hashCode(timeranges) : 0);
        result = 31 * result + (descitems != null ? Arrays.hashCode(descitems) : 0);
        result = 31 * result + (rawitemtypes != null ? Arrays.hashCode(rawitemtypes) : 0);
        result = 31 * result + (rollbacks != null ? Arrays.hashCode(rollbacks) : 0);
        result = 31 * result + (miscdatas != null ? Arrays.hashCode(miscdatas) : 0);
        result = 31 * result + (not_ids != null ? Arrays.hashCode(not_ids) : 0);
        result = 31 * result + (not_worlds != null ? Arrays.hashCode(not_worlds) : 0);
        result = 31 * result + (not_twodcoords != null ? Arrays.hashCode(not_twodcoords) : 0);
        result = 31 * result + (not_threedcoords != null ? Arrays.hashCode(not_threedcoords) : 0);
        result = 31 * result + (not_events != null ? Arrays.hashCode(not_events) : 0);
        result = 31 * result + (not_plugins != null ? Arrays.hashCode(not_plugins) : 0);
        result = 31 * result + (not_players != null ? Arrays.hashCode(not_players) : 0);
        result = 31 * result + (not_timeranges != null ? Arrays.hashCode(not_timeranges) : 0);
        result = 31 * result + (not_descitems != null ? Arrays.hashCode(not_descitems) : 0);
        result = 31 * result + (not_rawitemtypes != null ? Arrays.hashCode(not_rawitemtypes) : 0);
        result = 31 * result + (not_rollbacks != null ? Arrays.hashCode(not_rollbacks) : 0);
        result = 31 * result + (not_miscdatas != null ? Arrays.hashCode(not_miscdatas) : 0);
        return result;
    }

    /**
     * A column position given by x and z, matched in doesMatch without regard to height.
     */
    public static final class TwoDimCoord{
        public final int x;
        public final int z;
        public TwoDimCoord(int x, int z){
            this.x = x;
            this.z = z;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TwoDimCoord that = (TwoDimCoord) o;

            return x == that.x && z == that.z;
        }

        @Override
        public int hashCode() {
            int result = x;
            result = 31 * result + z;
            return result;
        }
    }
    /**
     * A single block position. Height is a byte, and the constructor takes x, y, z in that order,
     * although the fields are declared x, z, y.
     */
    public static final class ThreeDimCoord{
        public final int x;
        public final int z;
        public final byte y;
        public ThreeDimCoord(int x, byte y, int z){
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ThreeDimCoord that = (ThreeDimCoord) o;

            return x == that.x && y == that.y && z == that.z;

        }

        /**
         * Mixes z before y. This ordering only affects the hash value, not equality.
         */
        @Override
        public int hashCode() {
            int result = x;
            result = 31 * result + z;
            result = 31 * result + y;
            return result;
        }
    }
    /**
     * An event type tied to the plugin that defines it. Matching requires both to be equal.
     */
    public static final class DescriptiveEventtype{
        public final byte eventtype;
        public final short plugin;
        public DescriptiveEventtype(byte eventtype, short plugin){
            this.eventtype = eventtype;
            this.plugin = plugin;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DescriptiveEventtype that = (DescriptiveEventtype) o;

            return eventtype == that.eventtype && plugin == that.plugin;

        }

        @Override
        public int hashCode() {
            int result = eventtype;
            result = 31 * result + plugin;
            return result;
        }
    }
    /**
     * An item type together with its meta byte. Matching requires both, unlike a raw item type,
     * which ignores meta.
     */
    public static final class DescriptiveItemtype{
        public final int itemtype;
        public final byte itemmeta;
        public DescriptiveItemtype(int itemtype, byte itemmeta){
            this.itemtype = itemtype;
            this.itemmeta = itemmeta;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DescriptiveItemtype that = (DescriptiveItemtype) o;

            return itemmeta == that.itemmeta && itemtype == that.itemtype;

        }

        @Override
        public int hashCode() {
            int result = itemtype;
            result = 31 * result + itemmeta;
            return result;
        }
    }
}
