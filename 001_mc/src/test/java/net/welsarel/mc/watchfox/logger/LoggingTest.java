/* Logging: events of each logging group, done with the stand-in server's verbs, read back from "wf search"
 * with the right player, place, item and description. */
package net.welsarel.mc.watchfox.logger;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.welsarel.mc.watchfox.WatchFoxStartTest;
import standin.StandInServer;

public class LoggingTest {
	/**
	 * A StringBuffer, since whatever thread prints appends to it while the test reads it.
	 */
	private static final StringBuffer OUT = new StringBuffer();

	/**
	 * Starts the stand-in server with WatchFox in a fresh folder, keeping from now on what is printed.
	 */
	public static void startServer() throws Exception {
		WatchFoxStartTest.clean();
		startAgain();
	}

	/**
	 * Starts the stand-in server with WatchFox in the folder as it is, keeping from now on what is printed.
	 */
	static void startAgain() throws Exception {
		WatchFoxStartTest.startServer();
		// The previous System.out, so everything printed still reaches it as well as OUT.
		final PrintStream server = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				server.write(b);
				// Each byte becomes one char, so only ASCII output reads back as it was written.
				OUT.append((char) b);
			}
		}, true));
	}

	/**
	 * Runs the console lines, then waits (up to ten seconds) until what is printed from then on is done.
	 */
	public static String until(Predicate<String> done, String... lines) throws Exception {
		// Only output after this point counts, so an earlier match cannot end the wait.
		int from = OUT.length();
		for (String line : lines) {
			StandInServer.run(line);
		}
		// 200 tries of 50 ms make ten seconds. On timeout, whatever was printed is returned
		// without failing, and the caller's asserts report it.
		for (int i = 0; i < 200 && !done.test(OUT.substring(from)); i++) {
			Thread.sleep(50);
		}
		return OUT.substring(from);
	}

	/**
	 * Runs the console lines, then waits until the text is printed.
	 */
	public static String until(String text, String... lines) throws Exception {
		return until(out -> out.contains(text), lines);
	}

	/**
	 * Lets the tasks a tick later run, then saves, which first stores every queued event.
	 */
	public static void store() throws Exception {
		// "wait 2" lets the tasks scheduled a tick later run before the save.
		until("[console] Save operation completed", "wait 2", "console watchfoxsave");
	}

	/**
	 * Runs "wf search ARGS" (or "wf searchn N ARGS") as the player and answers what was printed, with every page of
	 * the result.
	 */
	public static String search(String player, String command) throws Exception {
		// Waits for whichever line ends the search: the count or the failure.
		String out = until(Pattern.compile("events found|Search failed").asPredicate(),
				"as " + player + " wf " + command);
		Matcher found = Pattern.compile("(\\d+) events found").matcher(out);
		// A failed search has no count, so no pages are fetched.
		int count = found.find() ? Integer.parseInt(found.group(1)) : 0;
		// Nine events per page: 13 events give pages 1 and 2.
		for (int page = 1; (page - 1) * 9 < count; page++) {
			// Waits until the prefix "[player] " appears at least this many times in the page's
			// output. Page 2 of 13 events holds 4, so it waits for 2 + 2 * 4 = 10.
			int lines = 2 + 2 * Math.min(9, count - (page - 1) * 9);
			out += until(o -> o.split(Pattern.quote("[" + player + "] "), -1).length > lines,
					"as " + player + " wf " + page);
		}
		return out;
	}

	/**
	 * Asserts that the output shows an event at the place (x,y,z in the world "world") with the description.
	 */
	public static void assertEvent(String out, String place, String description) {
		// Matches a line ending in "][world][x,y,z][...]" followed by "[name] description"; \R
		// accepts any line break.
		assertTrue(place + " " + description + " in:\n" + out, Pattern.compile("\\]\\[world\\]\\[" + Pattern.quote(place)
				+ "\\]\\[[^\\]]+\\]\\R\\[\\w+\\] " + Pattern.quote(description) + "\\R").matcher(out).find());
	}

	@Before
	public void start() throws Exception {
		startServer();
		// bob is made op so he can run the searches.
		StandInServer.run("op bob");
	}

	@After
	public void stop() throws Exception {
		WatchFoxStartTest.stopServer();
	}

	@Test
	public void blockGroupsReadBack() throws Exception {
		for (String line : new String[] { "set 1 64 1 1:0", "set 1 65 1 50:5", "break alice 1 64 1", "hold alice 4 10",
				"place alice 2 64 2", "form 53 64 53 78:0", "grow 54 64 54 59:7",
				"structuregrow alice 60 64 60 17:0 60 65 60 18:0", "set 50 64 50 5:0", "burn 50 64 50", "set 5 64 5 1:0",
				"set 6 64 5 52:0", "explode 5 64 5 6 64 5", "set 51 64 51 79:0", "fade 51 64 51", "set 52 64 52 18:2",
				"decay 52 64 52", "set 20 63 20 1:0", "hold alice 326", "bucketempty alice 20 63 20 UP", "hold alice 325",
				"bucketfill alice 20 64 20", "set 80 64 80 8:0", "flow 80 64 80 81 64 80", "set 30 64 30 63:0",
				"sign alice 30 64 30 hello|world", "set 31 64 31 69:0", "rightclick alice 31 64 31",
				"set 70 64 70 33:0", "pistonextend 70 64 70 SOUTH", "pistonretract 70 64 70 SOUTH",
				"set 72 64 70 33:0", "pistonextend 72 64 70 SOUTH", "pistonretract 72 64 70 SOUTH" }) {
			StandInServer.run(line);
		}
		// Stored before searching, so the events queued by the lines above are in the database.
		store();

		String out = search("bob", "search -p alice");
		assertEvent(out, "1,64,1", "alice broke a STONE:0");
		assertEvent(out, "1,65,1", "alice broke a TORCH:5");
		assertEvent(out, "2,64,2", "alice placed a COBBLESTONE:0");
		assertEvent(out, "60,64,60", "alice grew a LOG:0");
		assertEvent(out, "60,65,60", "alice grew a LEAVES:0");
		assertEvent(out, "20,64,20", "alice emptied a WATER_BUCKET");
		assertEvent(out, "20,64,20", "alice filled a WATER_BUCKET");
		// The sign's four lines are joined by " || ", including the two empty ones.
		assertEvent(out, "30,64,30", "alice set sign text to hello || world ||  || ");
		assertEvent(out, "31,64,31", "alice interacted with a LEVER:0");

		// Events without a player are searched under the player name "environment".
		out = search("bob", "search -p environment");
		assertEvent(out, "53,64,53", "A SNOW:0 formed");
		assertEvent(out, "54,64,54", "A CROPS:7 grew");
		assertEvent(out, "50,64,50", "A WOOD:0 burned");
		assertEvent(out, "5,64,5", "A STONE:0 was exploded");
		assertEvent(out, "6,64,5", "A spawner:pig was exploded");
		assertEvent(out, "51,64,51", "An ice block melted");
		assertEvent(out, "52,64,52", "A leaf block:2 decayed");
		assertEvent(out, "81,64,80", "A WATER:0 flowed");
		// The extension is found one block over from the piston, at 71,64,70; the retraction is
		// found at the piston itself.
		assertEvent(out, "71,64,70", "A piston extended");
		assertEvent(out, "70,64,70", "A piston retracted");
		assertEvent(out, "72,64,70", "A piston retracted");
	}

	@Test
	public void playerAndEntityGroupsReadBack() throws Exception {
		for (String line : new String[] { "join alice 10.0.0.7", "chat alice hi there", "tp alice 100 70 100",
				"hold alice 4 200", "drop alice 200", "pickup alice 3:0 5", "death cow alice", "death skeleton alice",
				"death alice fall", "set 5 64 5 54:0", "hold alice 4 10", "open alice 5 64 5", "click alice 27",
				"click alice 0", "close alice", "vehicledestroy boat 1 64 1 alice",
				"vehicledestroy storageminecart 2 64 1 alice", "hold alice 333", "rightclick alice 1 63 1",
				"rightclick alice 2 63 1", "paintingplace alice 40 64 40 NORTH SEA", "paintingbreak 39 64 40 alice",
				"quit alice" }) {
			StandInServer.run(line);
		}
		store();

		String out = search("bob", "search -p alice");
		// Join, chat and teleport are logged at 0,64,0, where alice stood before the teleport;
		// later events are at 100,70,100.
		assertEvent(out, "0,64,0", "alice joined from 10.0.0.7");
		assertEvent(out, "0,64,0", "alice said >hi there");
		assertEvent(out, "0,64,0", "alice teleported to (100.0,70.0,100.0) in \"world\"");
		assertEvent(out, "100,70,100", "alice dropped 200 COBBLESTONE:0");
		assertEvent(out, "100,70,100", "alice picked up 5 DIRT:0");
		assertEvent(out, "100,70,100", "alice killed a cow");
		assertEvent(out, "100,70,100", "alice killed a skeleton");
		assertEvent(out, "100,70,100", "alice was slain by fall");
		assertEvent(out, "5,64,5", "alice: +10 COBBLESTONE:0 to container");
		assertEvent(out, "1,64,1", "alice broke a BOAT");
		assertEvent(out, "2,64,1", "alice broke a STORAGE_MINECART");
		assertEvent(out, "1,63,1", "alice placed a BOAT");
		assertEvent(out, "2,63,1", "alice placed a BOAT");
		assertEvent(out, "39,64,40", "alice placed a painting:9");
		assertEvent(out, "39,64,40", "alice broke a painting:9");
		assertEvent(out, "100,70,100", "alice quit");
	}

	@Test
	public void containersLeftOpenByTwoPlayersAreLoggedAtStop() throws Exception {
		for (String line : new String[] { "set 5 64 5 54:0", "set 8 64 5 54:0", "hold alice 4 10", "hold bob 3 7",
				"open alice 5 64 5", "click alice 27", "click alice 0", "open bob 8 64 5", "click bob 27",
				"click bob 0" }) {
			StandInServer.run(line);
		}
		// The server stops with both containers still open, and startAgain keeps the folder, so
		// only the stop can have logged the transactions.
		WatchFoxStartTest.stopServer();
		startAgain();
		// bob is made op again in the new run before searching.
		StandInServer.run("op bob");

		String out = search("bob", "search -e container_transaction");
		assertEvent(out, "5,64,5", "alice: +10 COBBLESTONE:0 to container");
		assertEvent(out, "8,64,5", "bob: +7 DIRT:0 to container");
	}
}
