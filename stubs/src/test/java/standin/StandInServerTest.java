/* Tests of the stand-in server's rules that the plug-ins rest on: handler order by priority with ignoreCancelled,
 * async events refused on the main thread (and sync ones off it), and scheduler tasks on the main thread. */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StandInServerTest {
	static class TestPlugin extends JavaPlugin {
		TestPlugin() {
			super(new PluginDescriptionFile("Test", "1", TestPlugin.class.getName()), null);
		}
	}

	private StandInServer server;
	private TestPlugin plugin;

	@Before
	public void start() throws Exception {
		server = StandInServer.start();
		plugin = new TestPlugin();
		server.getPluginManager().addPlugin(plugin);
		server.getPluginManager().enablePlugin(plugin);
	}

	@After
	public void stop() throws Exception {
		StandInServer.stop();
	}

	public static class Recorder implements Listener {
		final List<String> calls = new ArrayList<>();

		@EventHandler(priority = EventPriority.MONITOR)
		public void monitor(BlockBreakEvent event) {
			calls.add("monitor");
		}

		@EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
		public void skipped(BlockBreakEvent event) {
			calls.add("normal");
		}

		@EventHandler(priority = EventPriority.HIGH)
		public void high(BlockBreakEvent event) {
			calls.add("high");
		}

		@EventHandler(priority = EventPriority.LOWEST)
		public void lowest(BlockBreakEvent event) {
			calls.add("lowest");
			event.setCancelled(true);
		}
	}

	@Test
	public void handlersRunByPriorityAndSkipCancelledWhenAsked() throws Exception {
		Recorder recorder = new Recorder();
		Bukkit.getPluginManager().registerEvents(recorder, plugin);
		final Player alice = server.scheduler().callOnMain(() -> server.player("alice"));
		BlockBreakEvent event = server.scheduler().callOnMain(() -> {
			BlockBreakEvent e = new BlockBreakEvent(alice.getWorld().getBlockAt(1, 2, 3), alice);
			Bukkit.getPluginManager().callEvent(e);
			return e;
		});
		assertEquals(Arrays.asList("lowest", "high", "monitor"), recorder.calls);
		assertTrue(event.isCancelled());
	}

	@Test
	public void asyncEventsAreRefusedOnTheMainThreadAndSyncOnesOffIt() throws Exception {
		final Player alice = server.scheduler().callOnMain(() -> server.player("alice"));
		final AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(true, alice, "hi", new HashSet<Player>());
		try {
			server.scheduler().callOnMain(() -> {
				Bukkit.getPluginManager().callEvent(chat);
				return null;
			});
			fail("an async event was called on the main thread");
		} catch (IllegalStateException expected) {
		}
		Bukkit.getPluginManager().callEvent(chat);
		try {
			Bukkit.getPluginManager().callEvent(new BlockBreakEvent(alice.getWorld().getBlockAt(0, 0, 0), alice));
			fail("a sync event was called off the main thread");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void syncTasksRunOnTheMainThreadAndAsyncOnesOffIt() throws Exception {
		final List<Boolean> primary = new CopyOnWriteArrayList<>();
		final CountDownLatch done = new CountDownLatch(4);
		Runnable record = () -> {
			primary.add(Bukkit.isPrimaryThread());
			done.countDown();
		};
		Bukkit.getScheduler().runTask(plugin, record);
		Bukkit.getScheduler().runTaskLater(plugin, record, 2);
		Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, record, 1);
		assertTrue(Bukkit.getScheduler().callSyncMethod(plugin, () -> Bukkit.isPrimaryThread()).get());
		Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
			primary.add(!Bukkit.isPrimaryThread());
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertFalse(primary.contains(false));
		assertFalse(Bukkit.isPrimaryThread());
	}
}
