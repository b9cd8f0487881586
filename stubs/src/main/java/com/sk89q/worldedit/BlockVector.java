/* Stand-in for WorldEdit's com.sk89q.worldedit.BlockVector: the position of one block. */
package com.sk89q.worldedit;

public class BlockVector extends Vector {
	public BlockVector(int x, int y, int z) {
		super(x, y, z);
	}
}
