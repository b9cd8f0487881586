/* Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitScheduler: sync tasks run on the main thread at 20 ticks a
 * second, async tasks on worker threads; delays and periods are in ticks. */
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
	int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);

	int scheduleSyncDelayedTask(Plugin plugin, Runnable task);

	int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);

	/**
	 * The callable runs on the main thread at the next tick; the future gives its result.
	 */
	<T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);

	void cancelTask(int taskId);

	void cancelTasks(Plugin plugin);

	void cancelAllTasks();

	BukkitTask runTask(Plugin plugin, Runnable task);

	BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

	BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
}
