/* Stand-in for WorldEdit's com.sk89q.worldedit.regions.Region: a selection, iterated block by block. */
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.LocalWorld;
import com.sk89q.worldedit.Vector;

public interface Region extends Iterable<BlockVector> {
	Vector getMinimumPoint();

	Vector getMaximumPoint();

	int getArea();

	boolean contains(Vector pt);

	LocalWorld getWorld();
}
