/* The API as another plug-in uses it (MyBlock does): a small plug-in registers itself and an action, logs events
 * in the byte[] and String forms, hears each stored event through a WatchFoxListener and AsyncWatchFoxLogEvent, and
 * reads them back with search and searchN, with their descriptions from its translator; then the registration rules. */
package net.welsarel.mc.watchfox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.welsarel.mc.watchfox.api.EventTranslator;
import net.welsarel.mc.watchfox.api.NumberedSimpleEvent;
import net.welsarel.mc.watchfox.api.PluginToken;
import net.welsarel.mc.watchfox.api.RollbackAgent;
import net.welsarel.mc.watchfox.api.SimpleEvent;
import net.welsarel.mc.watchfox.api.SimpleSearchResult;
import net.welsarel.mc.watchfox.api.WatchFoxInterface;
import net.welsarel.mc.watchfox.api.bukkit.AsyncWatchFoxLogEvent;
import net.welsarel.mc.watchfox.api.util.IntUnion;
import net.welsarel.mc.watchfox.logger.LoggingTest;
import standin.StandInServer;

/**
 * Each test starts a fresh server, enables the User plug-in and registers it with WatchFox, so a
 * test gets its own token. Names come back lower-cased: "ApiUser" is registered and "apiuser" is
 * matched, and "Carol" is logged but read as "carol".
 */
public class ApiTest {
	public static class User extends JavaPlugin implements Listener {
		/**
		 * The handler runs on a WatchFox worker thread while the test thread reads the list, hence
		 * a thread-safe list.
		 */
		final List<SimpleEvent> heard = new CopyOnWriteArrayList<>();

		public User() {
			super(new PluginDescriptionFile("ApiUser", "1", User.class.getName()), null);
		}

		@EventHandler
		public void logged(AsyncWatchFoxLogEvent event) {
			// Only this plug-in's events are kept, so events logged by any other plug-in cannot
			// change the counts the test checks.
			if (event.event.plugin.equals("apiuser")) {
				heard.add(event.event);
			}
		}
	}

	/**
	 * Miscdata of exactly 4 bytes is read as an int through IntUnion; anything else is decoded as
	 * UTF-8 text, so an empty array gives "". For example, 0x80 0xff 0x00 0x01 reads as
	 * 0x80FF0001, which is 2164195329 unsigned, or -2130771967 as a signed int.
	 */
	static final EventTranslator MARKS = new EventTranslator() {
		@Override
		public String translate(SimpleEvent event) {
			return event.player + " marked " + (event.miscdata.length == 4 ? new IntUnion(event.miscdata).getInt()
					: event.getMiscAsString());
		}
	};

	private User user;
	private WatchFoxInterface wf;
	private PluginToken token;

	/**
	 * The plug-in is enabled and its listeners are registered before anything is logged; otherwise
	 * the first events would pass unheard.
	 */
	@Before
	public void start() throws Exception {
		LoggingTest.startServer();
		user = new User();
		Bukkit.getPluginManager().enablePlugin(user);
		Bukkit.getPluginManager().registerEvents(user, user);
		wf = (WatchFoxInterface) Bukkit.getPluginManager().getPlugin("WatchFox");
		token = wf.registerPlugin("ApiUser");
	}

	@After
	public void stop() throws Exception {
		WatchFoxStartTest.stopServer();
	}

	/**
	 * Polls for up to 100 × 50 ms, about 5 seconds, and returns quietly on timeout; the
	 * assertEquals calls that follow are what fail.
	 */
	private static void await(List<?> list, int size) throws InterruptedException {
		for (int i = 0; i < 100 && list.size() < size; i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void logHearAndSearchRoundTrip() throws Exception {
		List<NumberedSimpleEvent> listened = new CopyOnWriteArrayList<>();
		WatchFoxInterface.WatchFoxListener listener = listened::add;
		wf.registerWatchFoxListener(listener);
		// The first name becomes the primary name, and 3 is the event code that each logEvent
		// below passes.
		assertTrue(token.registerAction(new String[] { "apiuser_mark", "mark" }, (byte) 3, true, MARKS,
				RollbackAgent.emptyAgent));

		// Every byte with its high bit set must survive storage unchanged, sign included.
		byte[] bytes = { (byte) 0x80, (byte) 0xff, 0, 1 };
		// The three calls cover the byte[] form, the String form (stored as UTF-8) and the form
		// with no miscdata, which comes back as an empty array.
		token.logEvent("world", 1, 64, 1, (byte) 3, "Carol", 7, (byte) 2, bytes);
		token.logEvent("world", 1, 65, 1, (byte) 3, "Carol", 7, (byte) 2, "\u00e9t\u00e9");
		token.logEvent("world", 2, 64, 1, (byte) 3, "Dave", 1, (byte) 0);
		LoggingTest.store();
		await(user.heard, 3);
		await(listened, 3);

		assertEquals(3, user.heard.size());
		assertArrayEquals(bytes, user.heard.stream().filter(e -> e.player.equals("carol") && e.y == 64).findAny().get().miscdata);
		assertTrue(listened.toString(), listened.stream().anyMatch(e -> e.plugin.equals("apiuser") && e.y == 65));

		// The query asks for this plug-in's events by carol, which is two of the three.
		SimpleSearchResult result = wf.search("-x apiuser -p carol");
		assertNull(result.errors);
		assertEquals(2, result.results.length);
		// search promises no order: pick each of carol's events by its y
		NumberedSimpleEvent first = Arrays.stream(result.results).filter(e -> e.y == 64).findAny().get();
		NumberedSimpleEvent second = Arrays.stream(result.results).filter(e -> e.y == 65).findAny().get();
		assertEquals("world", first.world);
		assertEquals("carol", first.player);
		assertEquals(7, first.itemtype);
		assertEquals(2, first.itemmeta);
		assertArrayEquals(bytes, first.miscdata);
		assertEquals("apiuser_mark", first.getPrimaryEventName());
		assertEquals("carol marked -2130771967", first.getEventDescription());
		assertEquals("carol marked \u00e9t\u00e9", second.getEventDescription());

		// Only one result is requested, and the event returned is dave's, the last one logged.
		result = wf.searchN(1, "-e mark");
		assertEquals("dave", result.results[0].player);
		assertEquals(0, result.results[0].miscdata.length);
		// An unknown player fails the search: results is NULL and errors carries the message.
		result = wf.search("-p nobody");
		assertNull(result.results);
		assertEquals(Arrays.asList("Specified player \"nobody\" does not exist"), Arrays.asList(result.errors));

		StandInServer.run("op bob");
		String out = LoggingTest.search("bob", "search -e apiuser_mark -l 1,1");
		// A player's in-game search shows the same translator description.
		LoggingTest.assertEvent(out, "1,64,1", "carol marked -2130771967");

		// The first removal reports true and the second reports false. After removal, the Bukkit
		// event still fires but the WatchFox listener no longer grows.
		assertTrue(wf.unregisterWatchFoxListener(listener));
		assertFalse(wf.unregisterWatchFoxListener(listener));
		int before = listened.size();
		token.logEvent("world", 3, 64, 1, (byte) 3, "Carol", 7, (byte) 2);
		LoggingTest.store();
		await(user.heard, 4);
		assertEquals(4, user.heard.size());
		assertEquals(before, listened.size());
	}

	@Test
	public void registrationRules() throws Exception {
		// The registration succeeds even though "block_break" is listed. The event is found only
		// as apiuser_mark, while block_break stays WatchFox's own action (watchfox_block_break).
		assertTrue(token.registerAction(new String[] { "block_break", "apiuser_mark" }, (byte) 3, true, MARKS));
		// Reusing an already registered name is refused, and false is returned.
		assertFalse(token.registerAction(new String[] { "block_place", "apiuser_mark" }, (byte) 4, true, MARKS));
		assertTrue(Arrays.asList(wf.getPrimaryEvents()).containsAll(Arrays.asList("apiuser_mark", "watchfox_block_break")));
		assertTrue(Arrays.asList(wf.getBlockEvents()).contains("apiuser_mark"));
		assertTrue(Arrays.asList(wf.getPlugins()).containsAll(Arrays.asList("apiuser", "watchfox")));
		token.logEvent("world", 1, 64, 1, (byte) 3, "Carol", 7, (byte) 2);
		LoggingTest.store();
		assertEquals(0, wf.search("-e block_break").results.length);
		assertEquals(1, wf.search("-e apiuser_mark").results.length);
		assertTrue(Arrays.asList(wf.getPlayers()).contains("carol"));
	}
}
