/*
 * Implements the abstract interfacer operations on top of Bukkit: exact-name player lookups,
 * material name and ID conversion, messages to players or the console, and block updates. Work
 * that must touch the world runs as a scheduled sync task on the server thread, while the calling
 * thread polls the scheduler every 100 ms until that task has ended. Large jobs are split into
 * batches with a 200 ms pause between them. Player-facing methods do nothing, or return null or
 * false, when the named player is not online.
 */
package net.welsarel.mc.watchfox.interfacer.bukkit;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.RollbackAgent;
import net.welsarel.mc.watchfox.api.SimpleEvent;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.database.WatchFoxEvent;
import net.welsarel.mc.watchfox.interfacer.Interfacer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An {@link Interfacer} backed by the Bukkit API.
 * 
 */
public class BukkitInterfacer extends Interfacer {

	public @Nullable
	String getPlayerWorldName(final String player) {
		// Only an exact online name matches, so offline or partial names give null.
		final Player temp = Bukkit.getPlayerExact(player);
		if (temp == null) {
			return null;
		} else {
			return temp.getWorld().getName();
		}
	}

	public @Nullable
	String getMaterial(final int num) {
		// Unknown IDs come back from Bukkit as null and map to null here rather than throwing.
		final Material temp = Material.getMaterial(num);
		if (temp == null) {
			return null;
		} else {
			return temp.name();
		}
	}

	public boolean isMaterial(final int num) {
		if (Material.getMaterial(num) != null) {
			return true;
		} else {
			return false;
		}
	}

	public @Nullable
	Integer getMaterialID(final String material) {
		// The name is upper-cased to match enum constant names, so "stone" finds STONE, while an
		// unknown name gives null.
		final Material tempmat = Material.getMaterial(material.toUpperCase());
		if (tempmat == null) {
			return null;
		} else {
			return tempmat.getId();
		}
	}

	/**
	 * Resolves a partial name to the full name of the one online player it matches. With no match,
	 * or with several matches, the stub comes back unchanged, e.g. "al" matching two players
	 * returns "al".
	 */
	public String onlinePlayerResolution(final String stub) {
		@SuppressWarnings("deprecation")
		final
		List<Player> players = Bukkit.matchPlayer(stub);
		if (players.size() == 0) {
			return stub;
		}
		if (players.size() == 1) {
			return players.get(0).getName();
		}
		return stub;
	}

	public boolean isPlayer(final String player) {
		return Bukkit.getPlayerExact(player) != null;
	}

	public void sendMessage(final String interactor, final String message) {
		// "console" in any letter case targets the server console; any other name that is not an
		// online player is silently ignored.
		if (interactor.equalsIgnoreCase("console")) {
			Bukkit.getConsoleSender().sendMessage(message);
		} else if (isPlayer(interactor)) {
			Bukkit.getPlayerExact(interactor).sendMessage(message);
		}
	}

	public void sendMessages(final String interactor, final String[] messages) {
		if (interactor.equalsIgnoreCase("console")) {
			Bukkit.getConsoleSender().sendMessage(messages);
		} else if (isPlayer(interactor)) {
			Bukkit.getPlayerExact(interactor).sendMessage(messages);
		}
	}

	public int getNumberOfPlayers() {
		return Bukkit.getOnlinePlayers().length;
	}

	/**
	 * sendBlockChange changes the block only on this player's client; the world itself is not
	 * altered.
	 */
	public void playerSendBlockChange(final String player, final String world, final int x, final int y, final int z, final RollbackAgent.SimpleBlock block) {
		if (isPlayer(player)) {
			Bukkit.getPlayerExact(player).sendBlockChange(new Location(Bukkit.getWorld(world), x, y, z), block.type, block.metadata);
		}
	}

	public void playerSendBlockChange(final String player, final String world, final int x, final int y, final int z, final int blocktype, final byte blockmeta) {
		if (isPlayer(player)) {
			Bukkit.getPlayerExact(player).sendBlockChange(new Location(Bukkit.getWorld(world), x, y, z), blocktype, blockmeta);
		}
	}

	@SuppressWarnings("deprecation")
	public void flushBlockChanges() {
		// Sets how many changes one task applies. A rate below 5 puts everything in one task;
		// otherwise it is a fifth of the rate, e.g. 100 gives 20 per task, and with at least 200
		// ms between tasks that keeps output to about 100 changes per second.
		final int rate = WatchFox.instance.blockUpdateRate < 5 ? Integer.MAX_VALUE : WatchFox.instance.blockUpdateRate / 5;
		while (!queue.isEmpty()) {
			// Block writes must happen on the server thread, so each batch is a sync task that
			// this thread waits on; called on the server thread itself, the wait would never end
			// because the task could not start.
			final int task = Bukkit.getScheduler().scheduleSyncDelayedTask((JavaPlugin) WatchFox.instance.core, new Runnable() {
				public void run() {
					for (int i = 0; i < rate && !queue.isEmpty(); i++) {
						final BlockChange temp = queue.poll();
						// The false flag applies no physics, so neighbouring blocks do not react
						// to each restored block.
						Bukkit.getWorld(temp.world).getBlockAt(temp.x, temp.y, temp.z).setTypeIdAndData(temp.block.type, temp.block.metadata, false);
					}
				}
			});
			while (Bukkit.getScheduler().isQueued(task) || Bukkit.getScheduler().isCurrentlyRunning(task)) {
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {
				}
			}
			// Pauses before the next batch so the server gets time between batches.
			if (!queue.isEmpty()) {
				try {
					Thread.sleep(200);
				} catch (final InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Runs the tasks on the server thread and waits until they have finished.
	 */
	public void runSynchronously(final Collection<Runnable> tasks) {
		@SuppressWarnings("deprecation")
		final int taskID = Bukkit.getScheduler().scheduleSyncDelayedTask((JavaPlugin) WatchFox.instance.core, new Runnable() {

			@Override
			public void run() {
				// Each task is guarded on its own, so one that throws still lets the rest run.
				for (final Runnable task : tasks) {
					try {
						task.run();
					} catch (final Throwable t) {
						WatchFox.instance.logger.log(Level.INFO, "A rollback task leaked an error", t);
					}
				}
			}
		});

		// The caller only returns after every task has run on the server thread.
		while (Bukkit.getScheduler().isQueued(taskID) || Bukkit.getScheduler().isCurrentlyRunning(taskID)) {
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
			}
		}

	}

	@SuppressWarnings("deprecation")
	public void refreshPlayerBlocks(final String player, final WatchFoxEvent[] session) {
		if (!isPlayer(player)) {
			return;
		}
		final Player bukkitplayer = Bukkit.getPlayerExact(player);
		// The scheduled task drains this list from the front, so progress carries over from one
		// batch to the next.
		final LinkedList<WatchFoxEvent> events = new LinkedList<WatchFoxEvent>();
		for (final WatchFoxEvent event : session) {
			events.add(event);
		}

		while (!events.isEmpty()) {
			final int task = Bukkit.getScheduler().scheduleSyncDelayedTask((JavaPlugin) WatchFox.instance.core, new Runnable() {
				public void run() {
					// At most 200 blocks are resent per batch.
					for (int i = 0; i < 200 && !events.isEmpty(); i++) {
						final SimpleEvent temp = events.removeFirst().getSimpleEvent();
						final Location loctemp = new Location(Bukkit.getWorld(temp.world), temp.x, temp.y, temp.z);
						final Block blocktemp = loctemp.getBlock();
						// Sends the block really in the world, replacing any client-only change
						// this player was shown before.
						bukkitplayer.sendBlockChange(loctemp, blocktemp.getTypeId(), blocktemp.getData());
					}
				}
			});
			while (Bukkit.getScheduler().isQueued(task) || Bukkit.getScheduler().isCurrentlyRunning(task)) {
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {
				}
			}
			if (!events.isEmpty()) {
				try {
					Thread.sleep(200);
				} catch (final InterruptedException e) {
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	public @Nullable
	SearchParameters.DescriptiveItemtype getItemInHand(final String player) {
		if (!isPlayer(player)) {
			return null;
		}
		final ItemStack temp = Bukkit.getPlayerExact(player).getItemInHand();
		// An empty hand or an item of ID 0 both count as holding nothing.
		if (temp.getAmount() == 0 || temp.getTypeId() == 0) {
			return null;
		}
		return new SearchParameters.DescriptiveItemtype(temp.getTypeId(), temp.getData().getData());
	}

	public boolean hasPermission(final String player, final String permissionNode) {
		// A player who is not online is treated as having no permissions.
		if (!isPlayer(player)) {
			return false;
		}
		return Bukkit.getPlayerExact(player).hasPermission(permissionNode);
	}

	public String[] getOnlinePlayers() {
		final Player[] temp = Bukkit.getOnlinePlayers();
		final String[] toreturn = new String[temp.length];
		for (int i = 0; i < temp.length; i++) {
			toreturn[i] = temp[i].getName();
		}
		return toreturn;
	}
}
