/* Stand-in for the Bukkit API's org.bukkit.event.painting.PaintingBreakByEntityEvent: called through PaintingBreakEvent's handlers. */
package org.bukkit.event.painting;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Painting;

public class PaintingBreakByEntityEvent extends PaintingBreakEvent {
	private final Entity remover;

	public PaintingBreakByEntityEvent(final Painting painting, final Entity remover) {
		super(painting, RemoveCause.ENTITY);
		this.remover = remover;
	}

	public Entity getRemover() {
		return remover;
	}
}
