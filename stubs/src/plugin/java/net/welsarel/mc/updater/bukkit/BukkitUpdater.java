/*
 * Stand-in for the maker's update client for Bukkit. The download service can't be had: released
 * jars are read from the local folder named by the system property "updater.folder", as
 * SLUG-VERSION.jar (a version holding "beta" is a beta build). Without that folder it answers
 * FAIL_SERVICE.
 */
package net.welsarel.mc.updater.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import net.welsarel.mc.updater.Updater;

import org.bukkit.plugin.Plugin;

public class BukkitUpdater extends Updater {

	private final Plugin plugin;
	private final File file;
	private final String slug;

	public BukkitUpdater(Plugin plugin, File file, String slug) {
		this.plugin = plugin;
		this.file = file;
		this.slug = slug;
	}

	/**
	 * releaseonly leaves beta builds out, onlycheck answers UPDATE_AVAILABLE without copying,
	 * announce logs what is found, lastannounced is the version already announced (may be null).
	 */
	@Override
	public UpdateResult update(boolean releaseonly, boolean onlycheck, boolean announce, String lastannounced) {
		String folder = System.getProperty("updater.folder");
		File[] jars = folder == null ? null : new File(folder).listFiles();
		if (jars == null)
			return new UpdateResult(UpdateResultCode.FAIL_SERVICE, 0, null);
		String prefix = slug.toLowerCase() + "-";
		File newest = null;
		String newestversion = plugin.getDescription().getVersion();
		for (File jar : jars) {
			String name = jar.getName().toLowerCase();
			if (!name.startsWith(prefix) || !name.endsWith(".jar"))
				continue;
			String version = jar.getName().substring(prefix.length(), name.length() - 4);
			if (releaseonly && version.toLowerCase().contains("beta"))
				continue;
			if (compare(version, newestversion) > 0) {
				newest = jar;
				newestversion = version;
			}
		}
		if (newest == null)
			return new UpdateResult(UpdateResultCode.NO_UPDATE, 0, null);
		if (announce && !newestversion.equals(lastannounced))
			plugin.getLogger().log(Level.INFO, "Version " + newestversion + " of " + plugin.getName() + " is available");
		if (onlycheck)
			return new UpdateResult(UpdateResultCode.UPDATE_AVAILABLE, newest.length(), newestversion);
		File updatefolder = new File(plugin.getDataFolder().getParentFile(), "update");
		try {
			Files.createDirectories(updatefolder.toPath());
			Files.copy(newest.toPath(), new File(updatefolder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			return new UpdateResult(UpdateResultCode.FAIL_IO_ERROR, 0, newestversion);
		}
		return new UpdateResult(UpdateResultCode.SUCCESS, newest.length(), newestversion);
	}

	/** Compares dotted versions part by part, numbers as numbers */
	private static int compare(String a, String b) {
		String[] pa = a.split("[.-]"), pb = b.split("[.-]");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
			int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			if (c != 0)
				return c;
		}
		return 0;
	}
}
