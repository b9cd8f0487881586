/* Stand-in for the Bukkit API's org.bukkit.block.DoubleChest: the holder of two chests' joint inventory. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
	private final DoubleChestInventory inventory;

	public DoubleChest(DoubleChestInventory chest) {
		inventory = chest;
	}

	@Override
	public Inventory getInventory() {
		return inventory;
	}

	public InventoryHolder getLeftSide() {
		return inventory.getLeftSide().getHolder();
	}

	public InventoryHolder getRightSide() {
		return inventory.getRightSide().getHolder();
	}

	/**
	 * The point half way between the two chests.
	 */
	public Location getLocation() {
		return new Location(getWorld(), getX(), getY(), getZ());
	}

	public World getWorld() {
		return ((Chest) getLeftSide()).getWorld();
	}

	public double getX() {
		return 0.5 * (((Chest) getLeftSide()).getX() + ((Chest) getRightSide()).getX());
	}

	public double getY() {
		return 0.5 * (((Chest) getLeftSide()).getY() + ((Chest) getRightSide()).getY());
	}

	public double getZ() {
		return 0.5 * (((Chest) getLeftSide()).getZ() + ((Chest) getRightSide()).getZ());
	}
}
