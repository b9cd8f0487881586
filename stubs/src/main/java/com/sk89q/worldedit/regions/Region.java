/* Stand-in for WorldEdit's com.sk89q.worldedit.regions.Region: a selection, iterated block by block. */
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.BlockVector;

public interface Region extends Iterable<BlockVector> {
}
