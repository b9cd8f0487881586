/* Stand-in for the Bukkit API's org.bukkit.event.painting.PaintingBreakEvent. */
package org.bukkit.event.painting;

import org.bukkit.entity.Painting;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PaintingBreakEvent extends PaintingEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	private boolean cancel;

	@Override
	public boolean isCancelled() {
		return cancel;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancel = cancel;
	}

	private final RemoveCause cause;

	public PaintingBreakEvent(final Painting painting, final RemoveCause cause) {
		super(painting);
		this.cause = cause;
	}

	public RemoveCause getCause() {
		return cause;
	}

	public enum RemoveCause {
		/**
		 * This stub has only two causes, while Bukkit's enum also has others, such as FIRE and
		 * WATER.
		 */
		ENTITY, PHYSICS
	}
}
