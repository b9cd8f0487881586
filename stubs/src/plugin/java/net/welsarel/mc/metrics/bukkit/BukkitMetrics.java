/*
 * Stand-in for the maker's metrics client for Bukkit: reports go to the plug-in's log, as the
 * statistics service can't be had.
 */
package net.welsarel.mc.metrics.bukkit;

import java.io.IOException;
import java.util.logging.Level;

import net.welsarel.mc.metrics.Metrics;

import org.bukkit.plugin.Plugin;

public class BukkitMetrics extends Metrics {

	private final Plugin plugin;

	public BukkitMetrics(Runnable beforeReport, Plugin plugin) throws IOException {
		super(beforeReport);
		this.plugin = plugin;
	}

	@Override protected void log(String message) {
		plugin.getLogger().log(Level.INFO, message);
	}
}
