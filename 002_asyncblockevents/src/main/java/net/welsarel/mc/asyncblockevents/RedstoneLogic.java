/*
 * Queues block updates with id 55 through AsyncBlockEvents.update around a changed position. It
 * updates directly above and below the position, and around each horizontal neighbour of type 55.
 * For each side it also updates around one diagonal spot, one up or one down, chosen by whether
 * that side's block occludes.
 */
package net.welsarel.mc.asyncblockevents;

import org.bukkit.Material;
import org.bukkit.World;

public class RedstoneLogic {
	public static void update(World world, int x, int y, int z) {
		AsyncBlockEvents.update(world, x,y+1,z, 55);
		AsyncBlockEvents.update(world, x,y-1,z, 55);
		
		branchUpdate(world, x-1,y,z);
		branchUpdate(world, x+1,y,z);
		branchUpdate(world, x,y,z-1);
		branchUpdate(world, x,y,z+1);
		
		// An occluding side neighbour moves the check one up, otherwise one down; for example, an
		// occluding block at (x-1,y,z) leads to branchUpdate at (x-1,y+1,z).
		if(isOccluding(world, x-1,y,z))
			branchUpdate(world, x-1,y+1,z);
		else
			branchUpdate(world, x-1,y-1,z);
		if(isOccluding(world, x+1,y,z))
			branchUpdate(world, x+1,y+1,z);
		else
			branchUpdate(world, x+1,y-1,z);
		if(isOccluding(world, x,y,z-1))
			branchUpdate(world, x,y+1,z-1);
		else
			branchUpdate(world, x,y-1,z-1);
		if(isOccluding(world, x,y,z+1))
			branchUpdate(world, x,y+1,z+1);
		else
			branchUpdate(world, x,y-1,z+1);
	}

	private static boolean isOccluding(World world, int x, int y, int z) {
		return Material.getMaterial(world.getBlockTypeIdAt(x, y, z)).isOccluding();
	}

	/**
	 * Does nothing unless the block here has type id 55. It then updates the block itself and all
	 * six of its face neighbours.
	 */
	private static void branchUpdate(World world, int x, int y, int z) {
		if(world.getBlockTypeIdAt(x,y,z) == 55) {
			AsyncBlockEvents.update(world, x,y,z, 55);
			AsyncBlockEvents.update(world, x-1,y,z, 55);
			AsyncBlockEvents.update(world, x+1,y,z, 55);
			AsyncBlockEvents.update(world, x,y,z-1, 55);
			AsyncBlockEvents.update(world, x,y,z+1, 55);
			AsyncBlockEvents.update(world, x,y-1,z, 55);
			AsyncBlockEvents.update(world, x,y+1,z, 55);
		}
	}
}
