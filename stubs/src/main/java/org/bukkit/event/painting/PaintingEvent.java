/* Stand-in for the Bukkit API's org.bukkit.event.painting.PaintingEvent. */
package org.bukkit.event.painting;

import org.bukkit.entity.Painting;
import org.bukkit.event.Event;

public abstract class PaintingEvent extends Event {
	protected Painting painting;

	protected PaintingEvent(final Painting painting) {
		this.painting = painting;
	}

	public Painting getPainting() {
		return painting;
	}
}
