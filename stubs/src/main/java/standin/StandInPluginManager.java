/* Part of the stand-in server: the Bukkit PluginManager. It registers listeners' @EventHandler methods in their
 * event's HandlerList, calls events by priority (honouring ignoreCancelled, refusing an async event on the main thread
 * and a sync one off it), and keeps the plug-ins and the permissions their plugin.yml declare. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Keeps the plug-ins and their declared permissions and fires events through each event's
 * HandlerList; unlike Bukkit's SimplePluginManager, registering listeners for a plug-in that is
 * not enabled is accepted here, where Bukkit refuses it with IllegalPluginAccessException.
 */
public final class StandInPluginManager implements PluginManager {
	private final StandInServer server;
	private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
	private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

	StandInPluginManager(StandInServer server) {
		this.server = server;
	}

	void addPlugin(Plugin plugin) {
		plugins.add(plugin);
		for (Permission perm : plugin.getDescription().getPermissions()) {
			permissions.putIfAbsent(perm.getName().toLowerCase(), perm);
		}
	}

	Collection<Permission> permissions() {
		return permissions.values();
	}

	@Override
	public Plugin getPlugin(String name) {
		for (Plugin plugin : plugins) {
			if (plugin.getName().equals(name)) {
				return plugin;
			}
		}
		return null;
	}

	@Override
	public Plugin[] getPlugins() {
		return plugins.toArray(new Plugin[0]);
	}

	@Override
	public void callEvent(Event event) {
		boolean main = server.isPrimaryThread();
		if (event.isAsynchronous() && main) {
			throw new IllegalStateException(event.getEventName() + " is asynchronous and may not be called from the main thread");
		}
		if (!event.isAsynchronous() && !main) {
			throw new IllegalStateException(event.getEventName() + " may only be called from the main thread");
		}
		for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
			if (!registration.getPlugin().isEnabled()) {
				continue;
			}
			try {
				registration.callEvent(event);
			} catch (Throwable ex) {
				server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
						+ registration.getPlugin().getDescription().getFullName(), ex instanceof EventException
								&& ex.getCause() != null ? ex.getCause() : ex);
			}
		}
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
		methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
		for (final Method method : methods) {
			EventHandler handler = method.getAnnotation(EventHandler.class);
			if (handler == null || method.isBridge() || method.isSynthetic()) {
				continue;
			}
			Class<?>[] params = method.getParameterTypes();
			if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
				server.getLogger().severe(plugin.getDescription().getFullName()
						+ " attempted to register an invalid EventHandler method signature \"" + method + "\" in "
						+ listener.getClass());
				continue;
			}
			final Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
			method.setAccessible(true);
			EventExecutor executor = (target, event) -> {
				if (!eventClass.isAssignableFrom(event.getClass())) {
					return;
				}
				try {
					method.invoke(target, event);
				} catch (InvocationTargetException e) {
					throw new EventException(e.getCause());
				} catch (Throwable t) {
					throw new EventException(t);
				}
			};
			registerEvent(eventClass, listener, handler.priority(), executor, plugin, handler.ignoreCancelled());
		}
	}

	@Override
	public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
			EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
		handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
	}

	/**
	 * The list of the nearest class, from the event's own up, that declares a static getHandlerList().
	 */
	private static HandlerList handlerList(Class<? extends Event> clazz) {
		for (Class<?> c = clazz; c != null && c != Event.class; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod("getHandlerList");
				method.setAccessible(true);
				return (HandlerList) method.invoke(null);
			} catch (NoSuchMethodException e) {
				continue;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot read the handler list of " + c.getName(), e);
			}
		}
		// Bukkit throws IllegalPluginAccessException when no class declares getHandlerList; this
		// stub throws IllegalStateException instead.
		throw new IllegalStateException("Unable to find handler list for event " + clazz.getName()
				+ ". Static getHandlerList method required!");
	}

	@Override
	public void enablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) {
			return;
		}
		plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
		try {
			JavaPluginLoader.enablePlugin(plugin);
		} catch (Throwable ex) {
			server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
					+ plugin.getDescription().getFullName(), ex);
		}
	}

	@Override
	public void disablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) {
			plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
			try {
				JavaPluginLoader.disablePlugin(plugin);
			} catch (Throwable ex) {
				server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
						+ plugin.getDescription().getFullName(), ex);
			}
		}
		// Bukkit cancels the tasks and unregisters the listeners only for a plug-in that was
		// enabled, and also unregisters its services and messaging channels; this stub always runs
		// the two steps below and nothing more.
		server.getScheduler().cancelTasks(plugin);
		HandlerList.unregisterAll(plugin);
	}

	@Override
	public void disablePlugins() {
		List<Plugin> reversed = new ArrayList<>(plugins);
		java.util.Collections.reverse(reversed);
		for (Plugin plugin : reversed) {
			disablePlugin(plugin);
		}
	}

	@Override
	public Permission getPermission(String name) {
		return permissions.get(name.toLowerCase());
	}
}
