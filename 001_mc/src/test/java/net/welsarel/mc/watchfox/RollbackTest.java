/* Rollbacks as players run them in the stand-in server: a rollback restores the blocks and its undo puts the
 * world back, a replay re-applies the events oldest first, and the rules they rest on: an event that a later block
 * event outside the session has superseded is skipped (pistons too), and the rollback marks that a search shows. */
package net.welsarel.mc.watchfox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Sign;
import org.bukkit.entity.EntityType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

/**
 * Output is collected in the StringBuffer that WatchFoxStartTest fills from System.out;
 * ShareChestTest reuses these helpers. Blocks are given as "type:data".
 */
public class RollbackTest {
	static final StringBuffer out = WatchFoxStartTest.out;

	/**
	 * Starts the stand-in server with WatchFox on a fresh plugins/.
	 */
	static void startServer() throws Exception {
		WatchFoxStartTest.clean();
		WatchFoxStartTest.startServer();
	}

	static void stopServer() throws Exception {
		WatchFoxStartTest.stopServer();
	}

	/**
	 * Runs the console lines, then waits up to ten seconds for a whole line with the text to be printed.
	 */
	static boolean await(String text, String... lines) throws Exception {
		// The buffer is cleared first, so text printed by an earlier command cannot satisfy this
		// wait. The loop allows 200 × 50 ms, about 10 seconds.
		out.setLength(0);
		for (String line : lines) {
			StandInServer.run(line);
		}
		for (int i = 0; i < 200 && !printed(text); i++) {
			Thread.sleep(50);
		}
		return printed(text);
	}

	private static boolean printed(String text) {
		int at = out.indexOf(text);
		// Output arrives one character at a time, so the text only counts once a line break
		// follows it; this keeps a half-written line from matching.
		return at >= 0 && out.indexOf("\n", at) >= 0;
	}

	/**
	 * Searches as the player until the logged events have reached the database and the search finds them all.
	 */
	static void search(String player, String params, int count) throws Exception {
		// Logging is asynchronous, so the search is retried up to 40 times, 250 ms apart, until it
		// reports the expected count. The rollback, preview and replay that follow act on this
		// search's events, as the counts they print show.
		for (int i = 0; i < 40; i++) {
			if (await("[" + player + "] Search ", "as " + player + " wf search " + params)
					&& out.toString().contains("Search succeeded. " + count + " events found.")) {
				return;
			}
			Thread.sleep(250);
		}
		throw new AssertionError("no search found " + count + " events: " + params);
	}

	static String get(String xyz) throws Exception {
		return StandInServer.run("get " + xyz).trim();
	}

	@Before
	public void start() throws Exception {
		startServer();
		StandInServer.run("op alice");
		StandInServer.run("op bob");
		StandInServer.run("join alice");
		StandInServer.run("join bob");
	}

	@After
	public void stop() throws Exception {
		stopServer();
	}

	@Test
	public void rollbackRestoresTheBlocksAndUndoPutsTheWorldBack() throws Exception {
		StandInServer.run("set 1 64 1 1:0");
		StandInServer.run("break alice 1 64 1");
		StandInServer.run("hold alice 4 5");
		StandInServer.run("place alice 2 64 2");
		StandInServer.run("hold alice 326");
		// The bucket is emptied onto the top face of 3 63 3, so water (9) appears at 3 64 3.
		StandInServer.run("bucketempty alice 3 63 3 UP");
		search("alice", "-p alice -e block_break block_place bucket_empty", 3);

		assertTrue(await("3 events rolled back. 0 events skipped. 0 events superseded.", "as alice wf rollback"));
		// This is the first rollback on a fresh server, so it gets ID 1, which "undo 1" then
		// names.
		assertTrue(out.toString().contains("Beginning rollback ID 1"));
		assertEquals("1:0", get("1 64 1"));
		assertEquals("0:0", get("2 64 2"));
		assertEquals("0:0", get("3 64 3"));

		// Undo puts back each block as the events had left it: air where stone was broken, the
		// placed cobblestone and the water.
		assertTrue(await("3 events undone", "as alice wf undo 1"));
		assertEquals("0:0", get("1 64 1"));
		assertEquals("4:0", get("2 64 2"));
		assertEquals("9:0", get("3 64 3"));
	}

	@Test
	public void replayReappliesTheEventsOldestFirst() throws Exception {
		StandInServer.run("set 1 64 1 1:0");
		StandInServer.run("break alice 1 64 1");
		StandInServer.run("hold alice 4 5");
		StandInServer.run("place alice 1 64 1");
		search("alice", "-p alice -e block_break block_place", 2);
		assertTrue(await("2 events rolled back", "as alice wf rollback"));
		assertEquals("1:0", get("1 64 1"));

		// Replay applies the break first and the place second, which leaves the placed block (4)
		// rather than air.
		assertTrue(await("2 events replayed. 0 events skipped.", "as alice wf replay"));
		assertEquals("4:0", get("1 64 1"));
	}

	@Test
	public void eventsSupersededByLaterBlockEventsOutsideTheSessionAreSkipped() throws Exception {
		StandInServer.run("set 1 64 1 1:0");
		StandInServer.run("break alice 1 64 1");
		StandInServer.run("wait 2");
		StandInServer.run("hold bob 3 5");
		// Bob's later placement is not part of alice's search, so it supersedes her break: her
		// break is not rolled back and his dirt (3) stays.
		StandInServer.run("place bob 1 64 1");
		// a piston's extend (the piston, and the trace in front of it) is superseded by its later retract and its push
		StandInServer.run("set 70 64 70 33:5");
		StandInServer.run("pistonextend 70 64 70 SOUTH");
		StandInServer.run("wait 2");
		StandInServer.run("pistonretract 70 64 70 SOUTH");
		search("alice", "-p alice -e block_break", 1);
		assertTrue(await("0 events rolled back. 0 events skipped. 1 events superseded.", "as alice wf rollback"));
		assertEquals("3:0", get("1 64 1"));

		search("alice", "-e piston_extend", 2);
		// Both of the extend's events are counted as superseded, and nothing is previewed.
		assertTrue(await("0 events previewed. 0 events skipped. 2 events superseded.", "as alice wf preview"));
	}

	@Test
	public void searchesShowTheRollbackMarks() throws Exception {
		StandInServer.run("set 1 64 1 1:0");
		StandInServer.run("break alice 1 64 1");
		search("alice", "-p alice -e block_break", 1);
		assertTrue(await("events rolled back", "as alice wf rollback"));

		// Once rolled back, an event is hidden from a search unless -a is given, and -r 1 finds
		// the events of rollback 1. Undo reverses all three.
		assertTrue(await("Search succeeded. 0 events found.", "as alice wf search -p alice -e block_break"));
		assertTrue(await("Search succeeded. 1 events found.", "as alice wf search -p alice -e block_break -a"));
		assertTrue(await("Search succeeded. 1 events found.", "as alice wf search -r 1"));

		assertTrue(await("1 events undone", "as alice wf undo 1"));
		assertTrue(await("Search succeeded. 0 events found.", "as alice wf search -r 1"));
		assertTrue(await("Search succeeded. 1 events found.", "as alice wf search -r 1 -a"));
		assertTrue(await("Search succeeded. 1 events found.", "as alice wf search -p alice -e block_break"));
	}
	@Test
	public void signTextComesBackOnRollbackAndAgainOnReplay() throws Exception {
		StandInServer.run("set 30 64 30 63:0");
		StandInServer.run("sign bob 30 64 30 hello|world");
		StandInServer.run("break alice 30 64 30");
		search("alice", "-p alice -e block_break sign_change", 2);
		assertTrue(await("2 events rolled back", "as alice wf rollback"));
		assertEquals("63:0", get("30 64 30"));
		// The sign's four lines are joined with "|", so "hello|world||" is two written lines
		// followed by two empty ones.
		assertEquals("hello|world||", lines(30, 64, 30));

		StandInServer.run("sign alice 30 64 30 a|b|c|d");
		search("alice", "-p alice -e sign_change", 1);
		assertTrue(await("1 events rolled back", "as alice wf rollback"));
		// "|||" means all four lines are empty.
		assertEquals("|||", lines(30, 64, 30));
		assertTrue(await("1 events replayed", "as alice wf replay"));
		assertEquals("a|b|c|d", lines(30, 64, 30));
	}

	static String lines(int x, int y, int z) {
		return String.join("|", ((Sign) Bukkit.getWorld("world").getBlockAt(x, y, z).getState()).getLines());
	}

	@Test
	public void spawnerComesBackWithItsCreatureType() throws Exception {
		StandInServer.run("set 40 64 40 52:0");
		// The creature type is set on the block state and update() is called before the break, so
		// the break has the type to log.
		CreatureSpawner spawner = (CreatureSpawner) Bukkit.getWorld("world").getBlockAt(40, 64, 40).getState();
		spawner.setSpawnedType(EntityType.ZOMBIE);
		spawner.update();
		StandInServer.run("break alice 40 64 40");
		search("alice", "-p alice -e block_break", 1);
		assertTrue(await("1 events rolled back", "as alice wf rollback"));
		assertEquals("52:0", get("40 64 40"));
		spawner = (CreatureSpawner) Bukkit.getWorld("world").getBlockAt(40, 64, 40).getState();
		assertEquals(EntityType.ZOMBIE, spawner.getSpawnedType());
	}

	@Test
	public void pistonRollbackAndReplayMoveThePistonAndWhatItPushed() throws Exception {
		StandInServer.run("set 70 64 70 33:5");
		StandInServer.run("set 71 64 70 1:0");
		StandInServer.run("pistonextend 70 64 70 SOUTH");
		search("alice", "-e piston_extend block_push", 4);
		// The four events are the piston's extend and its pushes. Rollback retracts the piston and
		// returns the stone from 72 to 71.
		assertTrue(await("4 events rolled back", "as alice wf rollback"));
		assertEquals("33:5", get("70 64 70"));
		assertEquals("1:0", get("71 64 70"));
		assertEquals("0:0", get("72 64 70"));
		assertTrue(await("4 events replayed", "as alice wf replay"));
		assertEquals("33:13", get("70 64 70"));
		assertEquals("34:5", get("71 64 70"));
		assertEquals("1:0", get("72 64 70"));

		StandInServer.run("pistonretract 70 64 70 SOUTH");
		search("alice", "-e piston_retract", 1);
		assertTrue(await("1 events rolled back", "as alice wf rollback"));
		assertEquals("33:13", get("70 64 70"));
		// This is the second rollback in this test, so its ID is 2.
		assertTrue(await("1 events undone", "as alice wf undo 2"));
		assertEquals("33:5", get("70 64 70"));
	}
}
