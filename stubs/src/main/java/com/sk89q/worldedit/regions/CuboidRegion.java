/* Stand-in for WorldEdit's com.sk89q.worldedit.regions.CuboidRegion: the box between two corners. */
package com.sk89q.worldedit.regions;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.LocalWorld;
import com.sk89q.worldedit.Vector;

public class CuboidRegion implements Region {
	private final LocalWorld world;
	private final Vector min;
	private final Vector max;

	public CuboidRegion(LocalWorld world, Vector pos1, Vector pos2) {
		this.world = world;
		min = new Vector(Math.min(pos1.getBlockX(), pos2.getBlockX()), Math.min(pos1.getBlockY(), pos2.getBlockY()),
				Math.min(pos1.getBlockZ(), pos2.getBlockZ()));
		max = new Vector(Math.max(pos1.getBlockX(), pos2.getBlockX()), Math.max(pos1.getBlockY(), pos2.getBlockY()),
				Math.max(pos1.getBlockZ(), pos2.getBlockZ()));
	}

	@Override
	public Vector getMinimumPoint() {
		return min;
	}

	@Override
	public Vector getMaximumPoint() {
		return max;
	}

	@Override
	public int getArea() {
		return (max.getBlockX() - min.getBlockX() + 1) * (max.getBlockY() - min.getBlockY() + 1)
				* (max.getBlockZ() - min.getBlockZ() + 1);
	}

	@Override
	public boolean contains(Vector pt) {
		return pt.getBlockX() >= min.getBlockX() && pt.getBlockX() <= max.getBlockX()
				&& pt.getBlockY() >= min.getBlockY() && pt.getBlockY() <= max.getBlockY()
				&& pt.getBlockZ() >= min.getBlockZ() && pt.getBlockZ() <= max.getBlockZ();
	}

	@Override
	public LocalWorld getWorld() {
		return world;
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
