/* Stand-in for the Bukkit API's org.bukkit.plugin.RegisteredListener: one handler in a HandlerList. */
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class RegisteredListener {
	private final Listener listener;
	private final EventPriority priority;
	private final Plugin plugin;
	private final EventExecutor executor;
	private final boolean ignoreCancelled;

	public RegisteredListener(Listener listener, EventExecutor executor, EventPriority priority, Plugin plugin,
			boolean ignoreCancelled) {
		this.listener = listener;
		this.priority = priority;
		this.plugin = plugin;
		this.executor = executor;
		this.ignoreCancelled = ignoreCancelled;
	}

	public Plugin getPlugin() {
		return plugin;
	}

	public EventPriority getPriority() {
		return priority;
	}

	/**
	 * Skips a cancelled event when this handler ignores cancelled ones.
	 */
	public void callEvent(Event event) throws EventException {
		if (event instanceof Cancellable && ((Cancellable) event).isCancelled() && ignoreCancelled) {
			return;
		}
		executor.execute(listener, event);
	}
}
