/* Stand-in for the Bukkit API's org.bukkit.event.world.StructureGrowEvent. */
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.TreeType;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class StructureGrowEvent extends Event implements Cancellable {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	private boolean cancel;

	@Override
	public boolean isCancelled() {
		return cancel;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancel = cancel;
	}

	private final Location location;
	private final TreeType species;
	private final boolean bonemeal;
	private final Player player;
	private final List<BlockState> blocks;

	public StructureGrowEvent(final Location location, final TreeType species, final boolean bonemeal, final Player player, final List<BlockState> blocks) {
		this.location = location;
		this.species = species;
		this.bonemeal = bonemeal;
		this.player = player;
		this.blocks = blocks;
	}

	public Location getLocation() {
		return location;
	}

	public TreeType getSpecies() {
		return species;
	}

	public boolean isFromBonemeal() {
		return bonemeal;
	}

	/**
	 * The player who used bone meal, or null.
	 */
	public Player getPlayer() {
		return player;
	}

	/**
	 * The states the structure will set; listeners may change this list.
	 */
	public List<BlockState> getBlocks() {
		return blocks;
	}
}
