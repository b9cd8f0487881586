/* Stand-in for WorldEdit's com.sk89q.worldedit.regions.CuboidRegion: the box between two corners. */
package com.sk89q.worldedit.regions;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.LocalWorld;
import com.sk89q.worldedit.Vector;

public class CuboidRegion implements Region {
	private final Vector min;
	private final Vector max;

	/**
	 * The world argument is ignored in this stub, unlike WorldEdit's CuboidRegion, which keeps the
	 * world it is given.
	 */
	public CuboidRegion(LocalWorld world, Vector pos1, Vector pos2) {
		min = new Vector(Math.min(pos1.getBlockX(), pos2.getBlockX()), Math.min(pos1.getBlockY(), pos2.getBlockY()),
				Math.min(pos1.getBlockZ(), pos2.getBlockZ()));
		max = new Vector(Math.max(pos1.getBlockX(), pos2.getBlockX()), Math.max(pos1.getBlockY(), pos2.getBlockY()),
				Math.max(pos1.getBlockZ(), pos2.getBlockZ()));
	}

	/**
	 * Every block of the box, x fastest, then z, then y.
	 */
	@Override
	public Iterator<BlockVector> iterator() {
		return new Iterator<BlockVector>() {
			private int x = min.getBlockX();
			private int y = min.getBlockY();
			private int z = min.getBlockZ();

			@Override
			public boolean hasNext() {
				return y <= max.getBlockY();
			}

			@Override
			public BlockVector next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				BlockVector answer = new BlockVector(x, y, z);
				if (++x > max.getBlockX()) {
					x = min.getBlockX();
					if (++z > max.getBlockZ()) {
						z = min.getBlockZ();
						y++;
					}
				}
				return answer;
			}
		};
	}
}
