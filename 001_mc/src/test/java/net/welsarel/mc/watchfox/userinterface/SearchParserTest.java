/* The search as a player types it (search with flags, pages, searchn, sort, lookup, a malformed search), then the
 * parser's rules: a flag holds until the next, '!' excludes, the forms of locations, times, events, items and misc
 * text, and every error of a malformed search collected into its answer. */
package net.welsarel.mc.watchfox.userinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.WatchFoxStartTest;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.logger.LoggingTest;
import standin.StandInServer;

/**
 * Each test gets a freshly started server holding the events from start(); the parse tests call
 * SearchParser directly and resolve player and plugin names through that server's
 * WatchFox.instance.db.
 */
public class SearchParserTest {
	@Before
	public void start() throws Exception {
		LoggingTest.startServer();
		// Stone is set at (1,64,1) and alice breaks it, then she holds item 4 with amount 20 for
		// the ten placements below.
		for (String line : new String[] { "op bob", "join bob", "set 1 64 1 1:0", "break alice 1 64 1",
				"hold alice 4 20" }) {
			StandInServer.run(line);
		}
		// Ten placements at x 10 to 19, y 64, z 0.
		for (int x = 10; x < 20; x++) {
			StandInServer.run("place alice " + x + " 64 0");
		}
		StandInServer.run("chat alice a b c");
		// store saves the queued events, so the searches below can find them.
		LoggingTest.store();
	}

	@After
	public void stop() throws Exception {
		WatchFoxStartTest.stopServer();
	}

	private static SearchParser.ParseResult parse(String args) {
		// Splitting on single spaces gives the args as the command would receive them.
		return SearchParser.parse("bob", args.split(" "));
	}

	@Test
	public void searchPagesSearchnSortAndLookup() throws Exception {
		// Of alice's ten cobblestone placements, the excluded (10,64,0) drops out, which leaves 9
		// events.
		String out = LoggingTest.search("bob", "search -p alice -e block_place !block_break -w world -l !10,64,0 -i 4");
		assertTrue(out, out.contains("[bob] Search succeeded. 9 events found."));
		LoggingTest.assertEvent(out, "19,64,0", "alice placed a COBBLESTONE:0");
		assertTrue(out, !out.contains("[10,64,0]"));

		// "a+b" is the misc text "a b", as the flag test asserts; exactly one of alice's events
		// passes every flag.
		out = LoggingTest.until("events found", "as bob wf search -p alice -t 1h -x watchfox -n !1 -s a+b");
		assertTrue(out, out.contains("[bob] Search succeeded. 1 events found."));

		// searchn 2 returns two events, and they are the last two placed, at x 18 and 19.
		out = LoggingTest.search("bob", "searchn 2 -p alice -i cobblestone");
		assertTrue(out, out.contains("[bob] Search succeeded. 2 events found."));
		LoggingTest.assertEvent(out, "18,64,0", "alice placed a COBBLESTONE:0");
		LoggingTest.assertEvent(out, "19,64,0", "alice placed a COBBLESTONE:0");

		// 13 results at nine to a page make two pages, so page 2 exists and page 3 is refused.
		LoggingTest.until("13 events found", "as bob wf search -p alice");
		out = LoggingTest.until("Done sorting", "as bob wf sort coord rtime");
		out = LoggingTest.until("alice joined", "as bob wf 2");
		assertTrue(out, out.contains("(2/2)"));
		out = LoggingTest.until("Only 2 pages", "as bob wf 3");
		assertTrue(out, out.contains("[bob] Only 2 pages available to view"));

		// a span of exactly 2 blocks still sorts by place
		LoggingTest.until("3 events found", "as bob wf search -e block_place -l 12,64,0 11,64,0 10,64,0");
		LoggingTest.until("Done sorting", "as bob wf sort coord");
		out = LoggingTest.until("[12,64,0]", "as bob wf 1");
		assertTrue(out, out.indexOf("[10,64,0]") < out.indexOf("[11,64,0]")
				&& out.indexOf("[11,64,0]") < out.indexOf("[12,64,0]"));

		// Event id 3 is alice's break in this setup.
		out = LoggingTest.until("broke", "as bob wf lookup 3");
		assertTrue(out, out.contains("[bob] Details for event #3"));
		assertTrue(out, out.contains("[bob] alice broke a STONE:0"));

		// The location error is listed before the player error even though -p is typed first, so
		// errors follow the order in which the parser checks, not the order of the input.
		out = LoggingTest.until("does not exist", "as bob wf search -p nobody -l 1,x");
		assertTrue(out, out.contains("[bob] Search failed. Error(s):\n"
				+ "[bob] Z coord \"x\" in specified location \"1,x\" is not a valid number\n"
				+ "[bob] Specified player \"nobody\" does not exist\n"));
	}

	@Test
	public void flagsHoldUntilTheNextAndBangExcludes() {
		// -i takes a raw id (4), a named item with meta (stone:0, which gives descitem type 1) and
		// an excluded name (dirt, which gives raw 3). In -s, '+' becomes a space, while "\+" keeps
		// a literal plus.
		SearchParameters params = parse("-p alice !bob -i 4 stone:0 !dirt -n 3 !4 -s a+b c\\+d !e -a").params;
		int alice = WatchFox.instance.db.helper.getPlayerID("alice");
		int bob = WatchFox.instance.db.helper.getPlayerID("bob");
		assertArrayEquals(new int[] { alice }, params.players);
		assertArrayEquals(new int[] { bob }, params.not_players);
		assertArrayEquals(new int[] { 4 }, params.rawitemtypes);
		assertEquals(1, params.descitems[0].itemtype);
		assertArrayEquals(new int[] { 3 }, params.not_rawitemtypes);
		assertArrayEquals(new int[] { 3 }, params.ids);
		assertArrayEquals(new int[] { 4 }, params.not_ids);
		assertArrayEquals(new String[] { "a b", "c+d" }, params.miscdatas);
		assertArrayEquals(new String[] { "e" }, params.not_miscdatas);
		// -a on its own yields rollback id 0.
		assertArrayEquals(new short[] { 0 }, params.rollbacks);

		// Combined with -r 2, -a adds -2 rather than 0.
		params = parse("-r 2 !3 -a").params;
		assertArrayEquals(new short[] { 2, -2 }, params.rollbacks);
		assertArrayEquals(new short[] { 3 }, params.not_rollbacks);
	}

	@Test
	public void locationsTimesAndEvents() {
		// y is stored as y - 128 in a byte: 64 becomes -64 and 8 becomes -120, so 0..255 fits.
		// "5:6" is a two-dimensional x:z column.
		SearchParameters params = parse("-l 1,64,2 5:6 !7,8,9 -e block_break watchfox:1 !chat").params;
		assertEquals(Arrays.asList(new SearchParameters.ThreeDimCoord(1, (byte) -64, 2)),
				Arrays.asList(params.threedcoords));
		assertEquals(Arrays.asList(new SearchParameters.TwoDimCoord(5, 6)), Arrays.asList(params.twodcoords));
		assertEquals(Arrays.asList(new SearchParameters.ThreeDimCoord(7, (byte) -120, 9)),
				Arrays.asList(params.not_threedcoords));
		// The asserts show that block_break is watchfox code 0, watchfox:1 is code 1 and chat is
		// code 22.
		short watchfox = WatchFox.instance.db.helper.getPluginID("watchfox");
		assertEquals(Arrays.asList(new SearchParameters.DescriptiveEventtype((byte) 0, watchfox),
				new SearchParameters.DescriptiveEventtype((byte) 1, watchfox)), Arrays.asList(params.events));
		assertEquals(Arrays.asList(new SearchParameters.DescriptiveEventtype((byte) 22, watchfox)),
				Arrays.asList(params.not_events));

		long now = System.currentTimeMillis();
		// A single relative time runs from now minus 7,200,000 ms to Long.MAX_VALUE; the 1000 ms
		// tolerance allows for time passing during the test.
		params = parse("-t 2h").params;
		assertEquals(now - 7200000, params.timeranges[0], 1000);
		assertEquals(Long.MAX_VALUE, params.timeranges[1]);
		// A relative end counts from the absolute start: 1000 + 30000 = 31000.
		params = parse("-t #1000:30s").params;
		assertArrayEquals(new long[] { 1000, 31000 }, params.timeranges);
		// A relative start counts back from the absolute end: 100000 - 60000 = 40000.
		params = parse("-t 1m:#100000").params;
		assertArrayEquals(new long[] { 40000, 100000 }, params.timeranges);
		// The start lies an hour back and the end 1.5 h after it: 5,400,000 ms.
		params = parse("-t -1h:1.5h").params;
		assertEquals(now - 3600000, params.timeranges[0], 1000);
		assertEquals(5400000, params.timeranges[1] - params.timeranges[0]);
	}

	@Test
	public void everyErrorIsCollected() {
		// Every flag carries at least one bad token; params is null and every error appears in a
		// fixed order grouped by kind: stray input, flags, locations, world, events, plugin,
		// player, times, items, ids, rollbacks.
		SearchParser.ParseResult result = parse("stray -z -p nobody -w nowhere -l 1,300,1 x,y 1:2:3:4 -e nope nope:1 "
				+ "watchfox:x -x nope -t xy 1h:2h #a -i nosuch 1:x 1:2:3 -n abc -r 0 q");
		assertNull(result.params);
		assertEquals(Arrays.asList("Input \"stray\" does not have an arg type", "Argument flag \"-z\" is invavlid",
				"Y coord \"300\" in specified location \"1,300,1\" is out of range (0-255)",
				"X coord \"x\" in specified location \"x,y\" is not a valid number",
				"Z coord \"y\" in specified location \"x,y\" is not a valid number",
				"Specified location \"1:2:3:4\" is not in a valid format",
				"Specified world \"nowhere\" does not exist", "Specified event \"nope\" does not exist",
				"Plugin \"nope\" in specified event \"nope:1\" does not exist",
				"Number \"x\" in specified event \"watchfox:x\" is invalid", "Specified plugin \"nope\" does not exist",
				"Specified player \"nobody\" does not exist", "Token \"x\" in specifed time range \"xy\" is invalid",
				"Token \"y\" in specifed time range \"xy\" is invalid",
				"At least one time point in time range \"1h:2h\" must be absolute",
				"Specified absolute time \"a\" is not a valid number", "Specified item \"nosuch\" does not exist",
				"Specified meta code \"x\" was invalid", "Specified item \"1:2:3\" is not in a valid format",
				"Specified event id \"abc\" was invalid", "Cannot specify rollback id 0",
				"Specified rollback id \"q\" was invalid"), result.errors);
	}
}
