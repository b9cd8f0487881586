/* Stand-in for WorldEdit's com.sk89q.worldedit.LocalSession: one player's session, holding one cuboid selection
 * (two corners in one world). */
package com.sk89q.worldedit;

import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;

public class LocalSession {
	private LocalWorld selectionWorld;
	private Vector pos1;
	private Vector pos2;

	/**
	 * Sets a corner (1 or 2); choosing a corner in another world drops the other corner.
	 */
	public synchronized void selectCorner(LocalWorld world, int corner, Vector position) {
		if (selectionWorld == null || !selectionWorld.equals(world)) {
			selectionWorld = world;
			pos1 = null;
			pos2 = null;
		}
		if (corner == 1) {
			pos1 = position;
		} else {
			pos2 = position;
		}
	}

	public synchronized boolean isSelectionDefined(LocalWorld world) {
		return selectionWorld != null && selectionWorld.equals(world) && pos1 != null && pos2 != null;
	}

	public synchronized Region getSelection(LocalWorld world) throws IncompleteRegionException {
		if (!isSelectionDefined(world)) {
			throw new IncompleteRegionException();
		}
		return new CuboidRegion(world, pos1, pos2);
	}
}
