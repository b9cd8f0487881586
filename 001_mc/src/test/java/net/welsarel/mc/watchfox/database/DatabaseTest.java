/* The rules of the database layer that the features rest on: an event logged through the API is found by a search after
 * a save and a restart, and the lookups of the coordinate, player and time indexes. */
package net.welsarel.mc.watchfox.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.logging.Logger;

import net.welsarel.mc.watchfox.Executor;
import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.WatchFoxStartTest;
import net.welsarel.mc.watchfox.api.EventTranslator;
import net.welsarel.mc.watchfox.api.NumberedSimpleEvent;
import net.welsarel.mc.watchfox.api.PluginToken;
import net.welsarel.mc.watchfox.api.SimpleEvent;
import net.welsarel.mc.watchfox.api.SimpleSearchResult;
import net.welsarel.mc.watchfox.api.WatchFoxInterface;
import net.welsarel.mc.watchfox.database.coordmap.CoordMapIndex;
import net.welsarel.mc.watchfox.database.player.PlayerIndex;
import net.welsarel.mc.watchfox.database.time.TimeIndex;

import org.bukkit.Bukkit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Registers the plug-in "tester" and its action "tester_mark" (code 0), as a plug-in does on each start.
	 */
	private static PluginToken register() {
		WatchFoxInterface wf = (WatchFoxInterface) Bukkit.getPluginManager().getPlugin("WatchFox");
		PluginToken token = wf.registerPlugin("tester");
		// The translator builds the description from the event's misc text, so the misc "by hand"
		// logged below reads back as "marked by hand".
		token.registerAction(new String[] { "tester_mark" }, (byte) 0, false, new EventTranslator() {
			@Override
			public String translate(SimpleEvent event) {
				return "marked " + event.getMiscAsString();
			}
		});
		return token;
	}

	@Test
	public void eventLoggedThroughTheApiIsFoundAfterSaveAndRestart() throws Exception {
		// clean followed by startServer begins from an empty data folder, so the search later on
		// can find only the event logged here.
		WatchFoxStartTest.clean();
		WatchFoxStartTest.startServer();
		try {
			// Arguments in order: world, x, y, z, action code 0, player "Bob", item 35, meta 4 and
			// the misc text; the player comes back as "bob".
			register().logEvent("world", 10, 64, -20, (byte) 0, "Bob", 35, (byte) 4, "by hand");
		} finally {
			// Stopping in finally shuts the server down even if logging throws; the restart after
			// it must then read the event back from what was stored.
			WatchFoxStartTest.stopServer();
		}
		WatchFoxStartTest.startServer();
		try {
			// The registration is repeated because it belongs to each start; without it "-e
			// tester_mark" would not resolve and there would be no translator for the description.
			register();
			WatchFoxInterface wf = (WatchFoxInterface) Bukkit.getPluginManager().getPlugin("WatchFox");
			SimpleSearchResult found = wf.search("-w world -l 10,64,-20 -e tester_mark");
			// The message is the list of parse errors, so a failure shows why the search was
			// refused.
			assertNull(found.errors == null ? null : Arrays.toString(found.errors), found.errors);
			assertEquals(1, found.results.length);
			NumberedSimpleEvent event = found.results[0];
			assertEquals(Arrays.asList("world", 10, 64, -20, "tester", "bob", 35, (byte) 4, "marked by hand"),
					Arrays.asList(event.world, event.x, event.y, event.z, event.plugin, event.player, event.itemtype,
							event.itemmeta, event.getEventDescription()));
		} finally {
			WatchFoxStartTest.stopServer();
		}
	}

	@Test
	public void coordinateLookupFindsTheBlockOrTheWholeColumn() throws Exception {
		CoordMapIndex cmi = new CoordMapIndex(folder.getRoot().getPath());
		// addEvent takes (id, x, y, z). Event 2 differs from event 1 only in y, event 3 only in z
		// and event 4 only in x, while event 5 is on event 1's block again.
		cmi.addEvent(1, 5, (byte) 10, 7);
		cmi.addEvent(2, 5, (byte) 11, 7);
		cmi.addEvent(3, 5, (byte) 10, 8);
		cmi.addEvent(4, 6, (byte) 10, 7);
		cmi.addEvent(5, 5, (byte) 10, 7);
		// Sorted because this test does not depend on the order the index returns; only events 1
		// and 5 are on block (5,10,7).
		assertArrayEquals(new int[] { 1, 5 }, sorted(cmi.getEvents(5, (byte) 10, 7)));
		// The two-argument lookup takes x and z and ignores y, so event 2 at y 11 is included: 1,
		// 2, 5.
		assertArrayEquals(new int[] { 1, 2, 5 }, sorted(cmi.getEvents(5, 7)));
		// An unknown block or column gives an empty array, not null.
		assertArrayEquals(new int[0], cmi.getEvents(5, (byte) 12, 7));
		assertArrayEquals(new int[0], cmi.getEvents(9, 9));
	}

	@Test
	public void coordinateLookupJoinsAnUnloadedFragmentAndTheEventsAddedMeanwhile() throws Exception {
		CoordMapIndex cmi = new CoordMapIndex(folder.getRoot().getPath());
		cmi.addEvent(1, -100, (byte) 0, 100);
		// After the fragment holding event 1 is unloaded, event 2 goes to the same block; the
		// lookup must join both, and here their order, 1 then 2, is asserted.
		cmi.reduceLoad(1);
		cmi.addEvent(2, -100, (byte) 0, 100);
		assertArrayEquals(new int[] { 1, 2 }, cmi.getEvents(-100, (byte) 0, 100));
	}

	/**
	 * A player index with the database helper it names players through, set up as WatchFox.onLoad makes it.
	 */
	private PlayerIndex playerIndex() throws Exception {
		WatchFox.instance = new WatchFox();
		WatchFox.instance.logger = Logger.getLogger("WatchFox");
		WatchFox.instance.executor = new Executor();
		// The database lives in its own "db" subfolder, so its files stay apart from the index
		// files in the root.
		WatchFox.instance.db = new WatchFoxDatabase(folder.newFolder("db").getPath());
		Executor.killSet(WatchFox.instance.activethreads);
		return new PlayerIndex(folder.getRoot().getPath());
	}

	@Test
	public void playerLookupGivesThatPlayersEventsInOrder() throws Exception {
		PlayerIndex pi = playerIndex();
		pi.addEvent(3, "alice");
		pi.addEvent(1, "bob");
		pi.addEvent(2, "alice");
		// A player's events come back in the order they were added (3 before 2), not sorted by id.
		assertArrayEquals(new int[] { 3, 2 }, pi.getEvents("alice"));
		assertArrayEquals(new int[] { 1 }, pi.getEvents("bob"));
		assertArrayEquals(new int[0], pi.getEvents("carol"));
	}

	@Test
	public void playerLookupContinuesPastAFullNode() throws Exception {
		PlayerIndex pi = playerIndex();
		// 4 * 65536 + 2 = 262146 ids, added in ascending order for one player; the lookup must
		// return all of them in that order.
		int[] expected = new int[4 * 65536 + 2];
		for (int i = 0; i < expected.length; i++) {
			expected[i] = i + 1;
			pi.addEvent(i + 1, "alice");
		}
		assertArrayEquals(expected, pi.getEvents("alice"));
	}

	@Test
	public void timeLookupIncludesBothEndsOfTheRange() throws Exception {
		TimeIndex ti = new TimeIndex(folder.getRoot().getPath());
		// addEvent takes (id, time).
		ti.addEvent(1, 100);
		ti.addEvent(2, 200);
		ti.addEvent(3, 300);
		// Both ends are inclusive: 200..300 matches events 2 and 3, while 201..299 matches none.
		assertArrayEquals(new int[] { 2, 3 }, ti.getEvents(200, 300));
		assertArrayEquals(new int[0], ti.getEvents(201, 299));
		// With one argument the range has no upper end: from 150 on it gives 2 and 3.
		assertArrayEquals(new int[] { 2, 3 }, ti.getEvents(150));
	}

	@Test
	public void timeLookupPlacesAnEventOlderThanTheLastAtTheLastTime() throws Exception {
		TimeIndex ti = new TimeIndex(folder.getRoot().getPath());
		ti.addEvent(1, 300);
		// Event 2 is given time 100 after an event at 300; the asserts show that it is filed at
		// 300, so 0..200 finds nothing and 300..300 finds both.
		ti.addEvent(2, 100);
		assertArrayEquals(new int[0], ti.getEvents(0, 200));
		assertArrayEquals(new int[] { 1, 2 }, ti.getEvents(300, 300));
	}

	/**
	 * Sorts in place and returns the same array, for lookups whose order is not asserted.
	 */
	private static int[] sorted(int[] events) {
		Arrays.sort(events);
		return events;
	}
}
