/* The stand-in server, standing in for the host program (a Bukkit server): it loads the plug-in jars named on its
 * command line, calls onLoad then onEnable in dependency order, and runs console verbs read from standard input
 * until "stop" (see StandInVerbs). It works in the current folder, with one default world named "world". */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

/**
 * Stands in for the Bukkit server: it loads the plug-in jars through one class loader, enables
 * them and runs console lines while capturing what they print; unlike CraftBukkit, it enables
 * every plug-in at once after loading and ignores the load phase and loadbefore.
 */
public final class StandInServer implements Server {
	private static final Object OUT_LOCK = new Object();
	private static final ByteArrayOutputStream CAPTURE = new ByteArrayOutputStream();
	private static PrintStream original;
	private static StandInServer current;

	private final Logger logger = Logger.getLogger("StandIn");
	private final StandInPluginManager pluginManager = new StandInPluginManager(this);
	private final StandInScheduler scheduler = new StandInScheduler(this);
	private final StandInConsoleSender console = new StandInConsoleSender(this);
	private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
	private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
	private final Set<String> ops = ConcurrentHashMap.newKeySet();
	private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
	private final StandInVerbs verbs = new StandInVerbs(this);
	private URLClassLoader loader;

	private StandInServer() {
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				StringBuilder sb = new StringBuilder("[Server] ");
				if (record.getLevel() != Level.INFO) {
					sb.append(record.getLevel()).append(": ");
				}
				sb.append(record.getMessage());
				if (record.getThrown() != null) {
					java.io.StringWriter trace = new java.io.StringWriter();
					record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
					sb.append('\n').append(trace.toString().trim());
				}
				print(sb.toString());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		getWorld("world", true);
	}

	/**
	 * Starts the server in the current folder with the given plug-in jars (loaded, then enabled) and the WorldEdit
	 * stand-in. Standard output is from now on also kept, for run() to return.
	 */
	public static synchronized StandInServer start(File... jars) throws Exception {
		if (current != null) {
			throw new IllegalStateException("A stand-in server is already running");
		}
		synchronized (OUT_LOCK) {
			if (original == null) {
				original = System.out;
				System.setOut(new PrintStream(new OutputStream() {
					@Override
					public void write(int b) {
						synchronized (OUT_LOCK) {
							original.write(b);
							CAPTURE.write(b);
						}
					}

					@Override
					public void write(byte[] b, int off, int len) {
						synchronized (OUT_LOCK) {
							original.write(b, off, len);
							CAPTURE.write(b, off, len);
						}
					}

					@Override
					public void flush() {
						original.flush();
					}
				}, true));
			}
		}
		StandInServer server = new StandInServer();
		Bukkit.setServer(server);
		current = server;
		server.scheduler.start();
		server.scheduler.callOnMain(() -> {
			server.loadPlugins(jars);
			return null;
		});
		return server;
	}

	/**
	 * Runs one console line (a verb) and answers what was printed meanwhile.
	 */
	public static String run(String consoleLine) throws Exception {
		StandInServer server = current;
		if (server == null) {
			throw new IllegalStateException("No stand-in server is running");
		}
		synchronized (OUT_LOCK) {
			CAPTURE.reset();
		}
		server.verbs.run(consoleLine);
		System.out.flush();
		synchronized (OUT_LOCK) {
			return CAPTURE.toString(Charset.defaultCharset().name());
		}
	}

	/**
	 * Disables the plug-ins in reverse order on the main thread, then stops the ticks and the workers.
	 */
	public static synchronized void stop() throws Exception {
		final StandInServer server = current;
		if (server == null) {
			return;
		}
		server.scheduler.callOnMain(() -> {
			server.pluginManager.disablePlugins();
			for (StandInPlayer player : new ArrayList<>(server.players.values())) {
				server.quit(player, "server stopped");
			}
			return null;
		});
		server.scheduler.cancelAllTasks();
		server.scheduler.shutdown();
		HandlerList.unregisterAll();
		if (server.loader != null) {
			server.loader.close();
		}
		current = null;
		Bukkit.setServer(null);
		server.print("Server stopped");
	}

	public static void main(String[] args) throws Exception {
		File[] jars = new File[args.length];
		for (int i = 0; i < args.length; i++) {
			jars[i] = new File(args[i]);
		}
		start(jars);
		current.print("Ready: type help for the verbs, stop to stop");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equalsIgnoreCase("stop");) {
			run(line);
		}
		stop();
		System.exit(0);
	}

	void print(String text) {
		System.out.println(text);
	}

	StandInScheduler scheduler() {
		return scheduler;
	}

	/**
	 * Reads each jar's plugin.yml, orders the plug-ins so that each comes after what it depends on (depend and
	 * softdepend), constructs each through one class loader over all the jars and calls onLoad, then enables them.
	 */
	private void loadPlugins(File[] jars) throws Exception {
		WorldEditPlugin worldEdit = new WorldEditPlugin();
		pluginManager.addPlugin(worldEdit);
		worldEdit.onLoad();
		Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
		URL[] urls = new URL[jars.length];
		for (int i = 0; i < jars.length; i++) {
			urls[i] = jars[i].toURI().toURL();
			try (JarFile jar = new JarFile(jars[i]); InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
				PluginDescriptionFile description = new PluginDescriptionFile(in);
				descriptions.put(description.getName(), description);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Could not load " + jars[i] + ": no readable plugin.yml", e);
			}
		}
		loader = new URLClassLoader(urls, StandInServer.class.getClassLoader());
		List<String> order = new ArrayList<>();
		for (String name : descriptions.keySet()) {
			order(name, descriptions, order, new HashSet<String>());
		}
		List<Plugin> loaded = new ArrayList<>();
		loaded.add(worldEdit);
		for (String name : order) {
			PluginDescriptionFile description = descriptions.get(name);
			String missing = null;
			for (String depend : description.getDepend()) {
				if (pluginManager.getPlugin(depend) == null) {
					missing = depend;
				}
			}
			if (missing != null) {
				logger.severe("Could not load " + description.getFullName() + ": it depends on " + missing
						+ ", which is not loaded");
				continue;
			}
			try {
				Plugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
						.getDeclaredConstructor().newInstance();
				pluginManager.addPlugin(plugin);
				plugin.getLogger().info("Loading " + description.getFullName());
				plugin.onLoad();
				loaded.add(plugin);
			} catch (Throwable e) {
				logger.log(Level.SEVERE, "Could not load " + description.getFullName(), e);
			}
		}
		for (Plugin plugin : loaded) {
			pluginManager.enablePlugin(plugin);
		}
	}

	private static void order(String name, Map<String, PluginDescriptionFile> descriptions, List<String> order,
			Set<String> visiting) {
		if (order.contains(name) || !descriptions.containsKey(name) || !visiting.add(name)) {
			return;
		}
		List<String> before = new ArrayList<>(descriptions.get(name).getDepend());
		before.addAll(descriptions.get(name).getSoftDepend());
		for (String other : before) {
			order(other, descriptions, order, visiting);
		}
		order.add(name);
	}

	StandInWorld getWorld(String name, boolean create) {
		synchronized (worlds) {
			// World names are matched case-sensitively here; CraftServer lowercases the name when
			// it looks a world up.
			StandInWorld world = worlds.get(name);
			if (world == null && create) {
				World.Environment environment = name.endsWith("_nether") ? World.Environment.NETHER
						: name.endsWith("_the_end") ? World.Environment.THE_END : World.Environment.NORMAL;
				world = new StandInWorld(this, name, environment);
				worlds.put(name, world);
			}
			return world;
		}
	}

	/**
	 * The online player of that name, who joins first when offline.
	 */
	StandInPlayer player(String name) throws Exception {
		StandInPlayer player = players.get(name.toLowerCase());
		return player != null ? player : join(name, "127.0.0.1");
	}

	StandInPlayer join(String name, String address) throws Exception {
		StandInPlayer player = players.get(name.toLowerCase());
		if (player != null) {
			return player;
		}
		// Only PlayerJoinEvent is fired; the login events that a real server fires before it, such
		// as PlayerLoginEvent, are not.
		player = new StandInPlayer(this, name, new InetSocketAddress(InetAddress.getByName(address), 25565),
				getWorld("world", true).getSpawnLocation());
		players.put(name.toLowerCase(), player);
		PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
		pluginManager.callEvent(event);
		if (event.getJoinMessage() != null) {
			print(event.getJoinMessage());
		}
		return player;
	}

	void quit(StandInPlayer player, String reason) {
		if (players.get(player.getName().toLowerCase()) != player) {
			return;
		}
		player.closeInventory();
		PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game"
				+ (reason == null ? "" : " (" + reason + ")"));
		pluginManager.callEvent(event);
		players.remove(player.getName().toLowerCase());
		if (event.getQuitMessage() != null) {
			print(event.getQuitMessage());
		}
	}

	/**
	 * Calls AsyncPlayerChatEvent off the main thread; unless cancelled, the message is printed as its format says.
	 * On the main thread the call goes to a worker and is not waited for.
	 */
	void chat(final StandInPlayer player, final String message) {
		if (message.startsWith("/")) {
			// The command goes straight to the verbs without a PlayerCommandPreprocessEvent, which
			// Bukkit fires for a player's slash command.
			scheduler.runTask(null, () -> verbs.command(player, message.substring(1)));
			return;
		}
		Runnable call = () -> {
			AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message,
					new HashSet<Player>(Arrays.asList(getOnlinePlayers())));
			pluginManager.callEvent(event);
			if (event.isCancelled()) {
				print("chat of " + player.getName() + " cancelled");
			} else {
				print(String.format(event.getFormat(), player.getDisplayName(), event.getMessage()));
			}
		};
		// On the main thread Bukkit fires this event on the calling thread, marked as not
		// asynchronous; here it is always marked asynchronous and moved to a worker.
		if (isPrimaryThread()) {
			scheduler.runTaskAsynchronously(null, call);
		} else {
			call.run();
		}
	}

	boolean isOp(String name) {
		return ops.contains(name.toLowerCase());
	}

	void setOp(String name, boolean op) {
		if (op) {
			ops.add(name.toLowerCase());
		} else {
			ops.remove(name.toLowerCase());
		}
	}

	void grant(String name, String node) {
		grants.computeIfAbsent(name.toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(node.toLowerCase());
	}

	/**
	 * True when the node is granted to the name or is a child of a granted node, or when the node (or a parent
	 * listing it as child) is declared with a default that applies; an undeclared node falls to op.
	 */
	boolean hasPermission(String name, boolean op, String node) {
		Deque<String> todo = new ArrayDeque<>(name == null ? Collections.<String>emptySet()
				: grants.getOrDefault(name.toLowerCase(), Collections.<String>emptySet()));
		for (Permission perm : pluginManager.permissions()) {
			if (perm.getDefault().getValue(op)) {
				todo.add(perm.getName().toLowerCase());
			}
		}
		Set<String> held = new HashSet<>();
		while (!todo.isEmpty()) {
			String next = todo.pop();
			Permission perm = held.add(next) ? pluginManager.getPermission(next) : null;
			if (perm != null) {
				for (Map.Entry<String, Boolean> child : perm.getChildren().entrySet()) {
					// A child listed as false is skipped here, whereas Bukkit's permission
					// calculation sets it to false for the holder.
					if (child.getValue()) {
						todo.add(child.getKey().toLowerCase());
					}
				}
			}
		}
		return held.contains(node.toLowerCase()) || op && pluginManager.getPermission(node) == null;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Player[] getOnlinePlayers() {
		return players.values().toArray(new Player[0]);
	}

	@Override
	public Player getPlayer(String name) {
		Player exact = getPlayerExact(name);
		if (exact != null) {
			return exact;
		}
		// The first online player whose name starts with the given one wins here; CraftServer
		// picks the one with the shortest such name.
		for (Player player : getOnlinePlayers()) {
			if (player.getName().toLowerCase().startsWith(name.toLowerCase())) {
				return player;
			}
		}
		return null;
	}

	@Override
	public Player getPlayerExact(String name) {
		return players.get(name.toLowerCase());
	}

	/**
	 * The exact match alone, else every online player whose name contains the given one (ignoring case).
	 */
	@Override
	public List<Player> matchPlayer(String name) {
		List<Player> matches = new ArrayList<>();
		for (Player player : getOnlinePlayers()) {
			if (player.getName().equalsIgnoreCase(name)) {
				return new ArrayList<>(Collections.singletonList(player));
			}
			if (player.getName().toLowerCase().contains(name.toLowerCase())) {
				matches.add(player);
			}
		}
		return matches;
	}

	@Override
	public World getWorld(String name) {
		return getWorld(name, false);
	}

	@Override
	public List<World> getWorlds() {
		synchronized (worlds) {
			return new ArrayList<World>(worlds.values());
		}
	}

	@Override
	public StandInPluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public StandInScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	@Override
	public boolean isPrimaryThread() {
		return scheduler.isMainThread();
	}

	/**
	 * The command of an enabled plug-in by name, else by alias.
	 */
	@Override
	public PluginCommand getPluginCommand(String name) {
		PluginCommand byAlias = null;
		for (Plugin plugin : pluginManager.getPlugins()) {
			PluginCommand command = plugin instanceof JavaPlugin ? ((JavaPlugin) plugin).getCommand(name) : null;
			if (command != null && command.getName().equalsIgnoreCase(name)) {
				return command;
			}
			if (command != null && byAlias == null) {
				byAlias = command;
			}
		}
		return byAlias;
	}

	/**
	 * Runs "label args..." with the plug-in command of that name or alias; false if there is none.
	 */
	@Override
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] parts = commandLine.trim().split(" +");
		String label = parts[0].startsWith("/") ? parts[0].substring(1) : parts[0];
		// Only plug-in commands are found; Bukkit's own built-in commands are not.
		PluginCommand command = getPluginCommand(label);
		if (command == null) {
			sender.sendMessage("Unknown command. Type \"help\" for help.");
			return false;
		}
		try {
			command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
		} catch (Throwable t) {
			sender.sendMessage("An internal error occurred while attempting to perform this command");
			logger.log(Level.SEVERE, "Command " + commandLine + " failed", t);
		}
		return true;
	}
}
