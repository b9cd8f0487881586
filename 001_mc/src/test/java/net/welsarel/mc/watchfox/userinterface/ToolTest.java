/* The tool (left-clicking a block with the tool item or placing the tool block shows the block's history,
 * sneaking adds the block to the current search), the tool command's answers, and the search over a player's
 * WorldEdit selection ("-l we"). */
package net.welsarel.mc.watchfox.userinterface;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.welsarel.mc.watchfox.WatchFoxStartTest;
import net.welsarel.mc.watchfox.logger.LoggingTest;
import standin.StandInServer;

/**
 * Setup: alice places and breaks at (2,64,2) and places at (3,64,3); the stone burned at (5,64,5)
 * is in world "other", for the world-mismatch search.
 */
public class ToolTest {
	@Before
	public void start() throws Exception {
		LoggingTest.startServer();
		for (String line : new String[] { "op alice", "hold alice 4 10", "place alice 2 64 2", "break alice 2 64 2",
				"place alice 3 64 3", "set 5 64 5 1:0 other", "burn 5 64 5 other" }) {
			StandInServer.run(line);
		}
		LoggingTest.store();
	}

	@After
	public void stop() throws Exception {
		WatchFoxStartTest.stopServer();
	}

	@Test
	public void clickOrPlaceShowsHistoryAndSneakingAdds() throws Exception {
		// Item 280 becomes alice's tool.
		LoggingTest.until("tool was set", "as alice wf tool 280");
		// A left click with the tool is cancelled and shows the block's two events, its placing
		// and its breaking.
		String out = LoggingTest.until("alice placed", "hold alice 280", "leftclick alice 2 64 2");
		assertTrue(out, out.contains("left click at 2 64 2: cancelled"));
		assertTrue(out, out.contains("[alice] Getting history of (2,64,2) in \"world\""));
		assertTrue(out, out.contains("[alice] Search succeeded. 2 events found."));
		LoggingTest.assertEvent(out, "2,64,2", "alice broke a COBBLESTONE:0");

		// While sneaking, the clicked block joins the current search: 2 + 1 = 3 events.
		out = LoggingTest.until("3 events found", "sneak alice on", "leftclick alice 3 64 3");
		assertTrue(out, out.contains("[alice] Adding location (3,64,3) in \"world\" to your search"));
		// Clicking the same block again adds nothing.
		out = LoggingTest.until("already includes", "leftclick alice 3 64 3");
		assertTrue(out, out.contains("[alice] Your search already includes this block"));

		// A block tool (17:2) is placed to ask for history; the placement is cancelled, so
		// (3,64,3) stays cobblestone 4:0 and shows its one event.
		out = LoggingTest.until("alice placed", "sneak alice off", "as alice wf tool 17:2", "hold alice 17:2",
				"place alice 3 64 3");
		assertTrue(out, out.contains("place at 3 64 3 cancelled"));
		assertTrue(out, out.contains("[alice] Getting history of (3,64,3) in \"world\""));
		assertTrue(out, out.contains("[alice] Search succeeded. 1 events found."));
		assertTrue(StandInServer.run("get 3 64 3").contains("4:0"));

		out = LoggingTest.until("disabled", "as alice wf tool off", "hold alice 280");
		// until with "" is satisfied at once, so it only runs "wait 10" and returns what was
		// printed, which gives a late answer to the click time to appear.
		out = StandInServer.run("leftclick alice 2 64 2") + LoggingTest.until("", "wait 10");
		assertFalse(out, out.contains("cancelled") || out.contains("history"));
	}

	@Test
	public void toolCommandAnswers() throws Exception {
		// The order matters: no tool yet, bad ids, a valid set, a query of that set, "hand" with
		// nothing held, then disable.
		String[][] answers = { { "tool", "You do not have a WatchFox tool set" },
				{ "tool 9999", "Specified item number \"9999\" does not correspond with an item" },
				{ "tool nosuch", "Specified item \"nosuch\" does not exist" },
				{ "tool 4:x", "Specified meta code \"x\" was invalid" },
				{ "tool stone", "Your WatchFox tool was set to STONE:0" }, { "tool", "Your WatchFox tool is set to STONE:0" },
				{ "tool hand", "There was no item in your hand" },
				{ "tool disable", "Your WatchFox tool has been disabled" } };
		// Holding 0 empties the hand for the "tool hand" answer.
		StandInServer.run("hold alice 0");
		for (String[] answer : answers) {
			// Waits for the first line addressed to alice.
			String out = LoggingTest.until("[alice] ", "as alice wf " + answer[0]);
			assertTrue(answer[0] + ": " + out, out.contains("[alice] " + answer[1]));
		}
		// With wool 35:14 in hand, the tool is named by its numbers, not by an item name.
		String out = LoggingTest.until("tool was set", "hold alice 35:14", "as alice wf tool hand");
		assertTrue(out, out.contains("[alice] Your WatchFox tool was set to 35:14"));
	}

	@Test
	public void searchOverTheWorldEditSelection() throws Exception {
		// No selection has been made yet.
		String out = LoggingTest.until("Search failed", "as alice wf search -l we");
		assertTrue(out, out.contains("[alice] You do not have a WorldEdit selection defined in this world"));

		// The selection from (2,64,2) to (3,65,3) covers both blocks alice used.
		StandInServer.run("sel alice 2 64 2 3 65 3");
		// Two events at (2,64,2) plus the placement at (3,64,3) give 3.
		out = LoggingTest.search("alice", "search -l we -e block_place block_break");
		assertTrue(out, out.contains("[alice] Search succeeded. 3 events found."));
		LoggingTest.assertEvent(out, "3,64,3", "alice placed a COBBLESTONE:0");
		// All of alice's placements lie inside the selection, so excluding it leaves none.
		out = LoggingTest.search("alice", "search -l !we -p alice -e block_place");
		assertTrue(out, out.contains("[alice] Search succeeded. 0 events found."));

		out = LoggingTest.until("Search failed", "as alice wf search -l we -w other");
		assertTrue(out, out.contains(
				"[alice] When using a WorldEdit region, the specified world must be in the same world as the region"));
		out = LoggingTest.until("Search failed", "as alice wf search -l we -w !world");
		assertTrue(out, out.contains("[alice] When using a WorldEdit region, you cannot exclude the world you are in"));
	}
}
