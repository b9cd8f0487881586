package net.welsarel.mc.watchfox.api;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A {@link RollbackAgent} for events that only need a block placed: implement {@link #getBlacklist()} and the one-argument
 * {@link #previewRollback(SimpleEvent)}, {@link #rollback(SimpleEvent)} and {@link #replay(SimpleEvent)}. No tasks are queued and
 * nothing is done before or after a run.
 *
 */
public abstract class SimpleRollbackAgent implements RollbackAgent {
	/**
	 * Your plugin is required to preview a rollback of an event specified by a {@link SimpleEvent}.
	 * 
	 * @param event An event specified by a {@link SimpleEvent}.
	 * 
	 * @return The requested preview or NULL.
	 */
	public abstract @Nullable SimpleBlock previewRollback(SimpleEvent event);
	
	/**
	 * Your plugin is required to roll back an event specified by a {@link SimpleEvent}.
	 * 
	 * @param event An event specified by a {@link SimpleEvent}.
	 * 
	 * @return The block to place or NULL.
	 */
	public abstract @Nullable SimpleBlock rollback(SimpleEvent event);
	
	/**
	 * Your plugin is required to replay an event specified by a {@link SimpleEvent}.
	 * 
	 * @param event An event specified by a {@link SimpleEvent}.
	 * 
	 * @return The block to place or NULL.
	 */
	public abstract @Nullable SimpleBlock replay(SimpleEvent event);
	
	/**
	 * The TaskingRollbackManager is ignored, so the one-argument form alone decides the block and
	 * nothing can be queued.
	 */
	@Override
	public @Nullable SimpleBlock previewRollback(SimpleEvent event, TaskingRollbackManager ref) {
		return previewRollback(event);
	}
	
	/**
	 * Same as previewRollback: the manager is dropped.
	 */
	@Override
	public @Nullable SimpleBlock rollback(SimpleEvent event, TaskingRollbackManager ref) {
		return rollback(event);
	}
	
	/**
	 * Same as previewRollback: the manager is dropped.
	 */
	@Override
	public @Nullable SimpleBlock replay(SimpleEvent event, TaskingRollbackManager ref) {
		return replay(event);
	}
	
	/**
	 * Nothing to prepare before a run.
	 */
	@Override
	public void doPreRun(StoppableRollbackManager ref) {}
	
	/**
	 * Nothing to finish after a run.
	 */
	@Override
	public void doPostRun(RollbackManager ref) {}
}
