package net.welsarel.mc.watchfox.api;

import org.eclipse.jdt.annotation.Nullable;

/**
 * This class provides callback methods for WatchFox if a rollback is requested by the rollback manager.
 * 
 */
public interface RollbackAgent {
	/**
	 * Returns the action names whose later events at the same block supersede your events, which the rollback manager then skips.
	 * 
	 * @return The action names, or NULL for none.
	 */
	public String[] getBlacklist();
	
	/**
	 * Your plugin is required to preview a rollback of an event specified by a {@link SimpleEvent}.
	 * 
	 * @param event An event specified by a {@link SimpleEvent}.
	 * @param ref The {@link TaskingRollbackManager} of the current process.
	 * 
	 * @return The requested preview or NULL.
	 */
	public @Nullable SimpleBlock previewRollback(SimpleEvent event, TaskingRollbackManager ref);
	
	/**
	 * Your plugin is required to roll back an event specified by a {@link SimpleEvent}.
	 * 
	 * @param event An event specified by a {@link SimpleEvent}.
	 * @param ref The {@link TaskingRollbackManager} of the current process.
	 * 
	 * @return The rollback manager's desired feedback or NULL.
	 */
	public @Nullable SimpleBlock rollback(SimpleEvent event, TaskingRollbackManager ref);
	
	/**
	 * Your plugin is required to replay an event specified by a {@link SimpleEvent}.
	 * 
	 * @param event An event specified by a {@link SimpleEvent}.
	 * @param ref The {@link TaskingRollbackManager} of the current process.
	 * 
	 * @return The rollback manager's desired feedback or NULL.
	 */
	public @Nullable SimpleBlock replay(SimpleEvent event, TaskingRollbackManager ref);
	
	/**
	 * Called once per run before any event of yours is handled; use {@link StoppableRollbackManager#stopRollback(String)} to refuse the run.
	 * 
	 * @param ref The {@link StoppableRollbackManager} of the current process.
	 */
	public void doPreRun(StoppableRollbackManager ref);
	
	/**
	 * Called once per run after all events of yours and all queued tasks are done.
	 * 
	 * @param ref The {@link RollbackManager} of the current process.
	 */
	public void doPostRun(RollbackManager ref);
	
	/**
	 * An agent that does nothing: it blacklists nothing and changes no block.
	 */
	public static final RollbackAgent emptyAgent = new RollbackAgent() {
		@Override public String[] getBlacklist() { return null; }
		@Override public SimpleBlock previewRollback(SimpleEvent event, TaskingRollbackManager ref) { return null; }
		@Override public SimpleBlock rollback(SimpleEvent event, TaskingRollbackManager ref) { return null; }
		@Override public SimpleBlock replay(SimpleEvent event, TaskingRollbackManager ref) { return null; }
		@Override public void doPreRun(StoppableRollbackManager ref) {}
		@Override public void doPostRun(RollbackManager ref) {}
	};
	
	/**
	 * A {@link RollbackManager} offers the initiator of the current process.
	 */
	public static interface RollbackManager {
		public String getInitiator();
	}
	
	/**
	 * A {@link TaskingRollbackManager} also accepts tasks, which are run in the server's main thread after all events are handled.
	 */
	public static interface TaskingRollbackManager extends RollbackManager {
		public void addTask(Runnable task);
	}
	
	/**
	 * A {@link StoppableRollbackManager} also lets an agent stop the process before it starts, giving the reason.
	 */
	public static interface StoppableRollbackManager extends RollbackManager {
		public void stopRollback(String error);
	}
	
	/**
	 * This is the interfacers internal representation of a unique event, defined via a plugin's name and an internal eventCode.
	 *
	 */
	public static final class NamedEvent {
		public final String pluginName;
		/**
		 * Code that reads this converts it to a numeric plugin ID through the database, so
		 * pluginName must match the name the plugin was registered under.
		 */
		public final byte eventCode;
		
		public NamedEvent(String name, byte code) {
			pluginName = name;
			eventCode = code;
		}
	}
}
