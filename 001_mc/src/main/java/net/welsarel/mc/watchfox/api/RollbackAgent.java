package net.welsarel.mc.watchfox.api;

import org.eclipse.jdt.annotation.Nullable;

/**
 * This class provides callback methods for WatchFox if a rollback is requested by the rollback manager.
 * 
 */
public interface RollbackAgent {
	/**
	 * Returns your internal description of your events which is used to filter them in the rollback manager.
	 * 
	 * @return Your internal description of your events.
	 */
	public NamedEvent[] getBlacklist();
	
	/**
	 * Your plugin is required to preview a rollback of an event specified by a {@link SimpleEvent}.
	 * 
	 * @param event An event specified by a {@link SimpleEvent}.
	 * @param ref The {@link RollbackManager} of the current process.
	 * 
	 * @return The requested preview or NULL.
	 */
	public @Nullable SimpleBlock previewRollback(SimpleEvent event, RollbackManager ref);
	
	/**
	 * Your plugin is required to roll back an event specified by a {@link SimpleEvent}.
	 * 
	 * @param event An event specified by a {@link SimpleEvent}.
	 * @param ref The {@link RollbackManager} of the current process.
	 * 
	 * @return The rollback manager's desired feedback or NULL.
	 */
	public @Nullable SimpleBlock rollback(SimpleEvent event, RollbackManager ref);
	
	/**
	 * Your plugin is required to replay an event specified by a {@link SimpleEvent}.
	 * 
	 * @param event An event specified by a {@link SimpleEvent}.
	 * @param ref The {@link RollbackManager} of the current process.
	 * 
	 * @return The rollback manager's desired feedback or NULL.
	 */
	public @Nullable SimpleBlock replay(SimpleEvent event, RollbackManager ref);
	
	/**
	 * Identifies a block by type and metadata.
	 *
	 */
	public static final class SimpleBlock {
		/**
		 * Identifies a block by its numeric type ID together with its data value.
		 */
		public final int type;
		public final byte metadata;
		
		public SimpleBlock(int type, byte metadata) {
			this.type = type;
			this.metadata = metadata;
		}
	}
	
	/**
	 * A {@link RollbackManager} offers the initiator of the current process and accepts tasks to be run.
	 */
	public static interface RollbackManager {
		public void addTask(Runnable task);
		public String getInitiator();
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
