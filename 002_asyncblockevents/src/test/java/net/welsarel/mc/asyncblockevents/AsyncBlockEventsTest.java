/*
 * Each test starts a fresh StandInServer, enables AsyncBlockEvents, registers a Recorder under it
 * and has alice join, then drives the world with text commands such as set, hold, break and wait.
 * The Recorder appends event names to a shared list from whatever thread fires them, and two
 * volatile flags let a test make it cancel prefire or async events. A test reads that list
 * together with block ids, block data and alice's held item, after a "wait 5" that gives the
 * delayed change time to land. The server is stopped after every test.
 */
package net.welsarel.mc.asyncblockevents;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.welsarel.mc.asyncblockevents.api.async.AsyncBlockBreakEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBlockInteractEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBlockPlaceEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBucketEmptyEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBucketFillEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncStructureGrowEvent;
import net.welsarel.mc.asyncblockevents.api.prefire.PrefireBlockBreakEvent;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

/**
 * In the stand-in server: a player's action fires its async event off the main thread, and
 * the world changes a few ticks later, announced once to Bukkit's listeners, unless a prefire or
 * async listener cancels.
 */
public class AsyncBlockEventsTest {

    /**
     * The list is a CopyOnWriteArrayList because handlers add to it from event threads while the
     * test thread reads and compares it.
     */
    public static class Recorder implements Listener {
        final List<String> seen = new CopyOnWriteArrayList<String>();
        /**
         * Both flags are volatile so a value set on the test thread is seen by handlers that run
         * on other threads.
         */
        volatile boolean cancelPrefire;
        volatile boolean cancelAsync;

        /**
         * This handler records nothing. So once prefire is cancelled, an empty list shows that no
         * async break event fired at all.
         */
        @EventHandler
        public void prefire(PrefireBlockBreakEvent event) {
            event.setCancelled(cancelPrefire);
        }

        /**
         * Each async type gets its own overload because Bukkit picks a handler by its parameter
         * type. All of them go through seen(Event).
         */
        @EventHandler
        public void async(AsyncBlockBreakEvent event) {
            seen(event);
        }

        @EventHandler
        public void async(AsyncBlockPlaceEvent event) {
            seen(event);
        }

        @EventHandler
        public void async(AsyncBucketEmptyEvent event) {
            seen(event);
        }

        @EventHandler
        public void async(AsyncBucketFillEvent event) {
            seen(event);
        }

        @EventHandler
        public void async(AsyncBlockInteractEvent event) {
            seen(event);
        }

        @EventHandler
        public void async(AsyncStructureGrowEvent event) {
            seen(event);
        }

        /**
         * At MONITOR priority with ignoreCancelled, this runs after every other priority and skips
         * a cancelled event. A recorded name therefore means the break went through. It is stored
         * without the thread suffix.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void monitor(BlockBreakEvent event) {
            seen.add(event.getEventName());
        }

        private void seen(Event event) {
            // A name with no suffix shows that the event ran off the main thread, so comparing
            // against bare names also checks the thread. Passing cancelAsync each time also clears
            // cancellation while the flag is false. The cast needs every event sent here to be
            // Cancellable.
            seen.add(event.getEventName() + (Bukkit.isPrimaryThread() ? " on the main thread" : ""));
            ((Cancellable) event).setCancelled(cancelAsync);
        }
    }

    /**
     * JUnit makes a new test object for each test, so each test begins with an empty list and both
     * flags false.
     */
    private final Recorder recorder = new Recorder();
    private World world;
    private Player alice;

    @Before
    public void start() throws Exception {
        // The plug-in is enabled before the recorder is registered under it, and alice joins
        // before she is looked up.
        StandInServer server = StandInServer.start();
        AsyncBlockEvents plugin = new AsyncBlockEvents();
        server.getPluginManager().enablePlugin(plugin);
        server.getPluginManager().registerEvents(recorder, plugin);
        StandInServer.run("join alice");
        world = Bukkit.getWorld("world");
        alice = Bukkit.getPlayerExact("alice");
    }

    @After
    public void stop() throws Exception {
        StandInServer.stop();
    }

    private static void run(String... lines) throws Exception {
        for (String line : lines)
            StandInServer.run(line);
    }

    @Test
    public void breakGoesThroughWithTheDoorsOtherHalfAndIsAnnouncedOnce() throws Exception {
        // Only the lower of the two stacked blocks is broken, yet both must end as 0, and
        // BlockBreakEvent must appear exactly once, after the async event.
        run("set 1 64 1 64:0", "set 1 65 1 64:8", "break alice 1 64 1", "wait 5");
        assertEquals(Arrays.asList("AsyncBlockBreakEvent", "BlockBreakEvent"), recorder.seen);
        assertEquals(0, world.getBlockTypeIdAt(1, 64, 1));
        assertEquals(0, world.getBlockTypeIdAt(1, 65, 1));
    }

    @Test
    public void cancelledAsyncOrPrefireEventLeavesTheBlock() throws Exception {
        recorder.cancelAsync = true;
        // The async event is still seen, but with no BlockBreakEvent after it, so the cancel
        // stopped the change and type 1 stays.
        run("set 1 64 1 1:0", "break alice 1 64 1", "wait 5");
        assertEquals(Arrays.asList("AsyncBlockBreakEvent"), recorder.seen);
        assertEquals(1, world.getBlockTypeIdAt(1, 64, 1));
        recorder.seen.clear();
        // cancelAsync is still true here. The empty list then shows that cancelling prefire keeps
        // the async event from firing at all.
        recorder.cancelPrefire = true;
        run("break alice 1 64 1", "wait 5");
        assertEquals(Collections.emptyList(), recorder.seen);
        assertEquals(1, world.getBlockTypeIdAt(1, 64, 1));
    }

    @Test
    public void placeSetsBothHalvesOfADoorAndUsesTheItem() throws Exception {
        run("hold alice 324", "place alice 2 64 2", "wait 5");
        assertEquals(Arrays.asList("AsyncBlockPlaceEvent"), recorder.seen);
        assertEquals(64, world.getBlockTypeIdAt(2, 64, 2));
        assertEquals(8, world.getBlockAt(2, 65, 2).getData());
        assertEquals(0, alice.getItemInHand().getTypeId());
    }

    @Test
    public void bucketsEmptyAndFill() throws Exception {
        // Emptying against face UP of 3 63 3 fills the cell above, 3 64 3, which is then filled
        // from. The held item swaps from 326 to 325 and back.
        run("set 3 63 3 1:0", "hold alice 326", "bucketempty alice 3 63 3 UP", "wait 5");
        assertEquals(8, world.getBlockTypeIdAt(3, 64, 3));
        assertEquals(325, alice.getItemInHand().getTypeId());
        run("bucketfill alice 3 64 3", "wait 5");
        assertEquals(0, world.getBlockTypeIdAt(3, 64, 3));
        assertEquals(326, alice.getItemInHand().getTypeId());
        assertEquals(Arrays.asList("AsyncBucketEmptyEvent", "AsyncBucketFillEvent"), recorder.seen);
    }

    @Test
    public void rightClicksOpenADoorByItsUpperHalfAndBoneMealACrop() throws Exception {
        // The click is on the upper of the two blocks, but the assertion reads the data of the
        // lower one.
        run("set 4 64 4 64:0", "set 4 65 4 64:8", "rightclick alice 4 65 4", "wait 5");
        assertEquals(4, world.getBlockAt(4, 64, 4).getData());
        run("set 5 63 5 60:0", "set 5 64 5 59:0", "hold alice 351:15 2", "rightclick alice 5 64 5", "wait 5");
        assertEquals(7, world.getBlockAt(5, 64, 5).getData());
        assertEquals(1, alice.getItemInHand().getAmount());
        assertEquals(Arrays.asList("AsyncBlockInteractEvent", "AsyncBlockBonemealEvent"), recorder.seen);
    }

    @Test
    public void structureGrownByAPlayerWaitsForTheAsyncEventOneByNatureDoesNot() throws Exception {
        // alice holds 2, and one right-click leaves 1 once 6 64 6 becomes 17.
        run("set 6 64 6 6:0", "hold alice 351:15 2", "rightclick alice 6 64 6", "wait 5");
        assertEquals(17, world.getBlockTypeIdAt(6, 64, 6));
        assertEquals(1, alice.getItemInHand().getAmount());
        // A "-" player and no wait follow, yet 9 64 9 is checked at once. The list holds only
        // alice's AsyncStructureGrowEvent, so this growth applies right away without that event.
        run("structuregrow - 9 64 9 17:0");
        assertEquals(17, world.getBlockTypeIdAt(9, 64, 9));
        assertEquals(Arrays.asList("AsyncStructureGrowEvent"), recorder.seen);
    }
}
