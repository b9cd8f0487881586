/* Part of the stand-in server: a Bukkit Player. What the player is sent is printed on standard output as
 * "[name] text" (colour codes taken out); op and permissions are kept by the server under the player's name. */
package standin;

import java.net.InetSocketAddress;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {
	private final StandInServer server;
	private final String name;
	private final InetSocketAddress address;
	private final int id = StandInEntity.IDS.incrementAndGet();
	private final StandInInventory.Player inventory = new StandInInventory.Player(this);
	private volatile Location location;
	private volatile boolean sneaking;
	private GameMode gameMode = GameMode.SURVIVAL;
	private ItemStack cursor;
	private InventoryView openView;
	Player killer;
	private EntityDamageEvent lastDamage;

	StandInPlayer(StandInServer server, String name, InetSocketAddress address, Location location) {
		this.server = server;
		this.name = name;
		this.address = address;
		this.location = location;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public void sendMessage(String message) {
		server.print("[" + name + "] " + ChatColor.stripColor(message));
	}

	@Override
	public void sendMessage(String[] messages) {
		for (String message : messages) {
			sendMessage(message);
		}
	}

	@Override
	public boolean hasPermission(String node) {
		return server.hasPermission(name, isOp(), node);
	}

	@Override
	public boolean isOp() {
		return server.isOp(name);
	}

	@Override
	public InetSocketAddress getAddress() {
		return address;
	}

	@Override
	public boolean isSneaking() {
		return sneaking;
	}

	@Override
	public void setSneaking(boolean sneak) {
		sneaking = sneak;
	}

	@Override
	public void sendBlockChange(Location loc, int material, byte data) {
		server.print("[" + name + "] block change " + loc.getWorld().getName() + " " + loc.getBlockX() + " "
				+ loc.getBlockY() + " " + loc.getBlockZ() + " " + material + ":" + data);
	}

	@Override
	public Location getLocation() {
		return location.clone();
	}

	@Override
	public World getWorld() {
		return location.getWorld();
	}

	/**
	 * Calls PlayerTeleportEvent; unless it is cancelled, the player moves to where the event says.
	 */
	boolean teleport(Location to, TeleportCause cause) {
		PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
		server.getPluginManager().callEvent(event);
		if (event.isCancelled()) {
			return false;
		}
		location = event.getTo().clone();
		return true;
	}

	@Override
	public Entity getPassenger() {
		// Always null here, where Bukkit gives whatever entity rides the player.
		return null;
	}

	@Override
	public EntityDamageEvent getLastDamageCause() {
		return lastDamage;
	}

	@Override
	public void setLastDamageCause(EntityDamageEvent event) {
		lastDamage = event;
	}

	@Override
	public void remove() {
	}

	@Override
	public Player getKiller() {
		return killer;
	}

	@Override
	public PlayerInventory getInventory() {
		return inventory;
	}

	@Override
	public ItemStack getItemInHand() {
		return inventory.getItemInHand();
	}

	@Override
	public void setItemInHand(ItemStack item) {
		inventory.setItemInHand(item);
	}

	@Override
	public ItemStack getItemOnCursor() {
		return cursor == null ? new ItemStack(0, 0) : cursor;
	}

	@Override
	public void setItemOnCursor(ItemStack item) {
		cursor = item == null || item.getTypeId() == 0 || item.getAmount() <= 0 ? null : item.clone();
	}

	@Override
	public GameMode getGameMode() {
		return gameMode;
	}

	/**
	 * The open container's view, or null.
	 */
	InventoryView openContainer() {
		return openView;
	}

	/**
	 * Closes what is open, then calls InventoryOpenEvent; null if a listener cancelled it.
	 */
	@Override
	public InventoryView openInventory(Inventory top) {
		closeInventory();
		InventoryView view = view(top);
		InventoryOpenEvent event = new InventoryOpenEvent(view);
		server.getPluginManager().callEvent(event);
		if (event.isCancelled()) {
			return null;
		}
		openView = view;
		server.print(name + " opened " + top.getName());
		return view;
	}

	/**
	 * Calls InventoryCloseEvent for the open container; what is on the cursor goes back to the player's slots.
	 */
	@Override
	public void closeInventory() {
		InventoryView view = openView;
		if (view == null) {
			return;
		}
		server.getPluginManager().callEvent(new InventoryCloseEvent(view));
		openView = null;
		if (cursor != null) {
			for (ItemStack rest : inventory.addItem(cursor).values()) {
				getWorld().dropItemNaturally(getLocation(), rest);
			}
			cursor = null;
		}
		server.print(name + " closed " + view.getTopInventory().getName());
	}

	private InventoryView view(final Inventory top) {
		final Player player = this;
		return new InventoryView() {
			@Override
			public Inventory getTopInventory() {
				return top;
			}

			@Override
			public Inventory getBottomInventory() {
				return inventory;
			}

			@Override
			public org.bukkit.entity.HumanEntity getPlayer() {
				return player;
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Player && ((Player) obj).getName().equalsIgnoreCase(name);
	}

	@Override
	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return "StandInPlayer{" + name + "}";
	}
}
