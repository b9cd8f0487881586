/* Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitTask. */
package org.bukkit.scheduler;

/**
 * This has no methods, unlike Bukkit's, which gives the task id and owner.
 */
public interface BukkitTask {
}
