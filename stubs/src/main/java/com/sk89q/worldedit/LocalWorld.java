/* Stand-in for WorldEdit's com.sk89q.worldedit.LocalWorld: a world as WorldEdit sees it. */
package com.sk89q.worldedit;

public abstract class LocalWorld {
	@Override
	public abstract boolean equals(Object other);

	@Override
	public abstract int hashCode();
}
