/* Start-up: the stand-in server starts with the WatchFox plug-in (its plugin.yml, its classes from the build),
 * the plug-in's files appear, a player's "wf help" lists the subcommands, the console's "watchfoxsave" saves, and the
 * server stops. */
package net.welsarel.mc.watchfox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

public class WatchFoxStartTest {
	/**
	 * StringBuffer, because server threads print into it while the test reads it.
	 */
	static final StringBuffer out = new StringBuffer();
	private static PrintStream serverOut;

	/**
	 * Removes plugins/ from the working directory, for a fresh start.
	 */
	public static void clean() throws Exception {
		File plugins = new File("plugins");
		if (plugins.exists()) {
			try (Stream<java.nio.file.Path> paths = Files.walk(plugins.toPath())) {
				// Reverse order deletes files before their directories; File.delete leaves a
				// non-empty directory in place.
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}

	/**
	 * Starts the stand-in server with WatchFox. The server reads plugin.yml from the jar it is given; the jar holds
	 * only the plug-in's plugin.yml, and the classes come from the build's classes on the class path. Everything
	 * printed from now on is also kept for awaitOutput.
	 */
	public static void startServer() throws Exception {
		File jar = new File("WatchFox-plugin-yml.jar");
		try (JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(jar));
				InputStream yml = WatchFoxStartTest.class.getResourceAsStream("/plugin.yml")) {
			jarOut.putNextEntry(new JarEntry("plugin.yml"));
			// The jar holds only plugin.yml; the classes come from the class path.
			yml.transferTo(jarOut);
		}
		StandInServer.start(jar);
		out.setLength(0);
		// The real stream is kept so output still reaches the console and stopServer can restore
		// it.
		serverOut = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				serverOut.write(b);
				// Each byte is taken as one char, so only ASCII output reads correctly here.
				out.append((char) b);
			}
		}, true));
	}

	public static void stopServer() throws Exception {
		StandInServer.stop();
		// NULL if startServer never replaced System.out, and then there is nothing to restore.
		if (serverOut != null) {
			System.setOut(serverOut);
			serverOut = null;
		}
	}

	/**
	 * Waits up to five seconds for the text to be printed.
	 */
	public static boolean awaitOutput(String text) throws Exception {
		for (int i = 0; i < 100 && !out.toString().contains(text); i++) {
			Thread.sleep(50);
		}
		return out.toString().contains(text);
	}

	@Before
	public void start() throws Exception {
		clean();
		startServer();
	}

	@After
	public void stop() throws Exception {
		stopServer();
	}

	@Test
	public void startsListsHelpSavesAndStops() throws Exception {
		File database = new File("plugins/WatchFox/database");
		assertTrue(new File("plugins/WatchFox/watchfox.properties").isFile());
		assertTrue(database.isDirectory());
		// The database files appear only after a save, which is checked below.
		assertFalse(new File(database, "watchfox.wfdb").exists());

		StandInServer.run("perm alice watchfox.search");
		StandInServer.run("as alice wf help");
		for (String sub : new String[] { "help", "search", "sort", "lookup", "preview", "cancel", "rollback", "undo",
				"replay", "chest", "share", "tool", "stats", "save", "update" }) {
			assertTrue(sub, awaitOutput("[alice] /wf " + sub));
		}

		StandInServer.run("console watchfoxsave");
		// After the save, all five database files must exist.
		assertTrue(awaitOutput("[console] Save operation completed"));
		for (String file : new String[] { "watchfox.wfdb", "watchfox.wfdi", "watchfox.wfmi", "watchfox.wfpi",
				"watchfox.wfti" }) {
			assertTrue(file, new File(database, file).isFile());
		}
	}
}
