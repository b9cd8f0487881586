/* Stand-in for the Bukkit API's org.bukkit.event.HandlerList: the listeners of one event class, by priority. */
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
	private static final ArrayList<HandlerList> allLists = new ArrayList<>();

	private final EnumMap<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
	private RegisteredListener[] baked;

	public HandlerList() {
		for (EventPriority priority : EventPriority.values()) {
			slots.put(priority, new ArrayList<RegisteredListener>());
		}
		synchronized (allLists) {
			allLists.add(this);
		}
	}

	/**
	 * Unlike Bukkit, which throws IllegalStateException when the listener is already in its
	 * priority slot, this stub adds it again, so it would be called twice.
	 */
	public synchronized void register(RegisteredListener listener) {
		slots.get(listener.getPriority()).add(listener);
		baked = null;
	}

	public synchronized void unregister(Plugin plugin) {
		for (List<RegisteredListener> list : slots.values()) {
			if (list.removeIf(l -> l.getPlugin() == plugin)) {
				baked = null;
			}
		}
	}

	/**
	 * All listeners, LOWEST first and MONITOR last, in registration order within a priority.
	 */
	public synchronized RegisteredListener[] getRegisteredListeners() {
		if (baked == null) {
			List<RegisteredListener> all = new ArrayList<>();
			for (List<RegisteredListener> list : slots.values()) {
				all.addAll(list);
			}
			baked = all.toArray(new RegisteredListener[0]);
		}
		return baked;
	}

	public static void unregisterAll() {
		synchronized (allLists) {
			for (HandlerList h : allLists) {
				synchronized (h) {
					for (List<RegisteredListener> list : h.slots.values()) {
						list.clear();
					}
					h.baked = null;
				}
			}
		}
	}

	public static void unregisterAll(Plugin plugin) {
		synchronized (allLists) {
			for (HandlerList h : allLists) {
				h.unregister(plugin);
			}
		}
	}
}
