/* Part of the stand-in server: the console verbs. Each line runs on the main thread (the caller waits for it), except
 * "wait" and "chat", which wait on the console's own thread and call chat off the main thread. Each verb prints a short
 * confirmation or its result; the event verbs build the Bukkit event, call it, and change the world unless it is
 * cancelled. */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.bukkit.Art;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.entity.PoweredMinecart;
import org.bukkit.entity.StorageMinecart;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.bukkit.event.Event.Result;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.painting.PaintingBreakByEntityEvent;
import org.bukkit.event.painting.PaintingBreakEvent;
import org.bukkit.event.painting.PaintingPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

final class StandInVerbs {
	static final String[] HELP = { "Verbs (x y z are block coordinates; [world] defaults to the player's or \"world\"):",
			"  console CMD ARGS...             a command as the console",
			"  as PLAYER CMD ARGS...           a command as a player (who joins first if offline)",
			"  join PLAYER [address] | quit PLAYER | op PLAYER | perm PLAYER NODE",
			"  hold PLAYER id[:data] [amount] | sneak PLAYER on|off | tp PLAYER x y z [world]",
			"  set x y z id[:data] [world] | get x y z [world] | wait TICKS",
			"  sel PLAYER x1 y1 z1 x2 y2 z2    WorldEdit selection",
			"  break|place|leftclick PLAYER x y z | rightclick PLAYER x y z [FACE]",
			"  bucketempty PLAYER x y z [FACE] | bucketfill PLAYER x y z",
			"  sign PLAYER x y z line1|line2|line3|line4 | chat PLAYER message...",
			"  drop PLAYER [amount] | pickup PLAYER [id[:data] [amount]] | death PLAYER|MOB [KILLER|CAUSE]",
			"  vehicledestroy boat|minecart|poweredminecart|storageminecart x y z [PLAYER]",
			"  paintingplace PLAYER x y z [FACE] [ART] | paintingbreak x y z [PLAYER]",
			"  open PLAYER x y z | click PLAYER SLOT [right] [shift] | close PLAYER",
			"  burn|fade|decay x y z [world] | form|grow x y z id[:data] [world] | explode x y z [x y z...] [world]",
			"  structuregrow PLAYER|- x y z id[:data] [x y z id[:data]...]",
			"  pistonextend|pistonretract x y z FACE [world] | flow x1 y1 z1 x2 y2 z2 [world]", "  help | stop" };

	private final StandInServer server;

	StandInVerbs(StandInServer server) {
		this.server = server;
	}

	void run(String line) {
		final String[] a = line.trim().split("\\s+");
		final String verb = a[0].toLowerCase();
		try {
			if (verb.isEmpty()) {
				return;
			} else if (verb.equals("wait")) {
				server.scheduler().waitTicks(Long.parseLong(a[1]));
				print("waited " + a[1] + " ticks");
			} else if (verb.equals("chat")) {
				final StandInPlayer player = server.scheduler().callOnMain(() -> server.player(a[1]));
				FutureTask<Object> chat = new FutureTask<>(() -> server.chat(player, rest(a, 2)), null);
				server.scheduler().runTaskAsynchronously(null, chat);
				chat.get();
			} else {
				server.scheduler().callOnMain(() -> {
					handle(verb, a);
					return null;
				});
			}
		} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
			print("bad arguments for " + verb + " (" + e.getMessage() + "); type help");
		} catch (Exception e) {
			print("error: " + e);
		}
	}

	private void print(String text) {
		server.print(text);
	}

	private void call(Event event) {
		server.getPluginManager().callEvent(event);
	}

	private static int i(String number) {
		return Integer.parseInt(number);
	}

	private static String rest(String[] a, int from) {
		return String.join(" ", Arrays.copyOfRange(a, from, a.length));
	}

	/**
	 * "id[:data]" as {id, data}.
	 */
	private static int[] id(String text) {
		String[] parts = text.split(":");
		return new int[] { i(parts[0]), parts.length > 1 ? i(parts[1]) : 0 };
	}

	static String item(ItemStack stack) {
		return stack == null || stack.getTypeId() == 0 ? "nothing"
				: stack.getTypeId() + ":" + stack.getDurability() + " x" + stack.getAmount();
	}

	private static String at(Block block) {
		return block.getX() + " " + block.getY() + " " + block.getZ();
	}

	private static String block(Block block) {
		return block.getTypeId() + ":" + block.getData();
	}

	private World world(String[] a, int index) {
		return server.getWorld(a.length > index ? a[index] : "world", true);
	}

	private Block block(World world, String[] a, int from) {
		return world.getBlockAt(i(a[from]), i(a[from + 1]), i(a[from + 2]));
	}

	private static ItemStack handOrNull(Player player) {
		return player.getItemInHand().getTypeId() == 0 ? null : player.getItemInHand();
	}

	/**
	 * Takes one of the item in hand (not in creative mode).
	 */
	private static void useUp(Player player) {
		if (player.getGameMode() == GameMode.CREATIVE) {
			return;
		}
		ItemStack hand = player.getItemInHand();
		hand.setAmount(hand.getAmount() - 1);
		player.setItemInHand(hand.getAmount() > 0 ? hand : null);
	}

	private void handle(String verb, String[] a) throws Exception {
		StandInPlayer p;
		World w;
		Block b;
		switch (verb) {
		case "help":
			for (String line : HELP) {
				print(line);
			}
			break;
		case "console":
			server.dispatchCommand(server.getConsoleSender(), rest(a, 1));
			break;
		case "as":
			command(server.player(a[1]), rest(a, 2));
			break;
		case "join":
			if (server.getPlayerExact(a[1]) != null) {
				print(a[1] + " is already online");
			} else {
				server.join(a[1], a.length > 2 ? a[2] : "127.0.0.1");
			}
			break;
		case "quit":
			p = (StandInPlayer) server.getPlayerExact(a[1]);
			if (p == null) {
				print(a[1] + " is not online");
			} else {
				server.quit(p, null);
			}
			break;
		case "op":
			server.setOp(a[1], true);
			print(a[1] + " is an operator");
			break;
		case "perm":
			server.grant(a[1], a[2]);
			print(a[1] + " has " + a[2]);
			break;
		case "hold":
			p = server.player(a[1]);
			int[] held = id(a[2]);
			p.setItemInHand(held[0] == 0 ? null
					: new ItemStack(held[0], a.length > 3 ? i(a[3]) : 1, (short) held[1]));
			print(p.getName() + " holds " + item(p.getItemInHand()));
			break;
		case "sneak":
			p = server.player(a[1]);
			p.setSneaking(a[2].equalsIgnoreCase("on"));
			print(p.getName() + (p.isSneaking() ? " sneaks" : " stands"));
			break;
		case "tp":
			p = server.player(a[1]);
			w = a.length > 5 ? world(a, 5) : p.getWorld();
			if (p.teleport(new Location(w, Double.parseDouble(a[2]), Double.parseDouble(a[3]),
					Double.parseDouble(a[4])), TeleportCause.COMMAND)) {
				Location l = p.getLocation();
				print(p.getName() + " is at " + l.getX() + " " + l.getY() + " " + l.getZ() + " in " + w.getName());
			} else {
				print("teleport of " + p.getName() + " cancelled");
			}
			break;
		case "set":
			b = block(world(a, 5), a, 1);
			int[] set = id(a[4]);
			b.setTypeIdAndData(set[0], (byte) set[1], true);
			print("set " + at(b) + " to " + block(b));
			break;
		case "get":
			print(block(block(world(a, 4), a, 1)));
			break;
		case "sel":
			p = server.player(a[1]);
			((WorldEditPlugin) server.getPluginManager().getPlugin("WorldEdit")).selectCorners(p,
					new Location(p.getWorld(), i(a[2]), i(a[3]), i(a[4])),
					new Location(p.getWorld(), i(a[5]), i(a[6]), i(a[7])));
			print("selection of " + p.getName() + ": " + rest(a, 2));
			break;
		case "break":
			p = server.player(a[1]);
			breakBlock(p, block(p.getWorld(), a, 2));
			break;
		case "place":
			p = server.player(a[1]);
			place(p, block(p.getWorld(), a, 2));
			break;
		case "leftclick":
			p = server.player(a[1]);
			b = block(p.getWorld(), a, 2);
			// The clicked face is always UP here, whichever side of the block is named; the real
			// server gives the event the face the player actually clicked.
			PlayerInteractEvent left = new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, handOrNull(p), b, BlockFace.UP);
			call(left);
			print("left click at " + at(b) + (left.isCancelled() ? ": cancelled" : ""));
			break;
		case "rightclick":
			p = server.player(a[1]);
			rightClick(p, block(p.getWorld(), a, 2), a.length > 5 ? BlockFace.valueOf(a[5].toUpperCase()) : BlockFace.UP);
			break;
		case "bucketempty":
			p = server.player(a[1]);
			print(bucketEmpty(p, block(p.getWorld(), a, 2),
					a.length > 5 ? BlockFace.valueOf(a[5].toUpperCase()) : BlockFace.UP));
			break;
		case "bucketfill":
			p = server.player(a[1]);
			print(bucketFill(p, block(p.getWorld(), a, 2)));
			break;
		case "sign":
			p = server.player(a[1]);
			sign(p, block(p.getWorld(), a, 2), rest(a, 5));
			break;
		case "drop":
			p = server.player(a[1]);
			drop(p, a.length > 2 ? i(a[2]) : p.getItemInHand().getAmount());
			break;
		case "pickup":
			p = server.player(a[1]);
			pickup(p, a.length > 2 ? id(a[2]) : null, a.length > 3 ? i(a[3]) : 1);
			break;
		case "death":
			death(a);
			break;
		case "vehicledestroy":
			vehicleDestroy(a);
			break;
		case "paintingplace":
			p = server.player(a[1]);
			paintingPlace(p, block(p.getWorld(), a, 2), a);
			break;
		case "paintingbreak":
			p = a.length > 4 ? server.player(a[4]) : null;
			paintingBreak(block(p != null ? p.getWorld() : world(a, 99), a, 1), p);
			break;
		case "open":
			p = server.player(a[1]);
			b = block(p.getWorld(), a, 2);
			if (!(b.getState() instanceof InventoryHolder)) {
				print("no container at " + at(b));
			} else if (p.openInventory(((InventoryHolder) b.getState()).getInventory()) == null) {
				print("open cancelled");
			}
			break;
		case "click":
			click(server.player(a[1]), i(a[2]), Arrays.asList(a).contains("right"), Arrays.asList(a).contains("shift"));
			break;
		case "close":
			p = server.player(a[1]);
			if (p.openContainer() == null) {
				print(p.getName() + " has nothing open");
			} else {
				p.closeInventory();
			}
			break;
		case "burn":
			b = block(world(a, 4), a, 1);
			BlockBurnEvent burn = new BlockBurnEvent(b);
			call(burn);
			print(burn.isCancelled() ? "burn cancelled" : "burnt " + block(b) + " at " + at(b));
			if (!burn.isCancelled()) {
				b.setTypeId(0);
			}
			break;
		case "decay":
			b = block(world(a, 4), a, 1);
			LeavesDecayEvent decay = new LeavesDecayEvent(b);
			call(decay);
			print(decay.isCancelled() ? "decay cancelled" : "decayed " + block(b) + " at " + at(b));
			if (!decay.isCancelled()) {
				b.setTypeId(0);
			}
			break;
		case "fade":
			b = block(world(a, 4), a, 1);
			BlockState faded = b.getState();
			faded.setTypeId(b.getTypeId() == 79 && b.getWorld().getEnvironment() != World.Environment.NETHER ? 9
					: b.getTypeId() == 74 ? 73 : 0);
			faded.setRawData((byte) 0);
			BlockFadeEvent fade = new BlockFadeEvent(b, faded);
			call(fade);
			changeTo(b, fade.isCancelled(), faded, "fade");
			break;
		case "form":
		case "grow":
			b = block(world(a, 5), a, 1);
			BlockState grown = b.getState();
			int[] to = id(a[4]);
			grown.setTypeId(to[0]);
			grown.setRawData((byte) to[1]);
			BlockGrowEvent grow = verb.equals("form") ? new BlockFormEvent(b, grown) : new BlockGrowEvent(b, grown);
			call(grow);
			changeTo(b, grow.isCancelled(), grown, verb);
			break;
		case "explode":
			explode(a);
			break;
		case "structuregrow":
			structureGrow(a);
			break;
		case "pistonextend":
			pistonExtend(block(world(a, 5), a, 1), BlockFace.valueOf(a[4].toUpperCase()));
			break;
		case "pistonretract":
			pistonRetract(block(world(a, 5), a, 1), BlockFace.valueOf(a[4].toUpperCase()));
			break;
		case "flow":
			w = world(a, 7);
			flow(block(w, a, 1), block(w, a, 4));
			break;
		default:
			print("unknown verb " + verb);
			for (String line : HELP) {
				print(line);
			}
		}
	}

	/**
	 * A player's command line: PlayerCommandPreprocessEvent first, then the command as the event has it.
	 */
	void command(StandInPlayer p, String line) {
		PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, "/" + line);
		call(event);
		if (event.isCancelled()) {
			print("command of " + p.getName() + " cancelled");
		} else {
			server.dispatchCommand(p, event.getMessage().substring(1));
		}
	}

	private void changeTo(Block b, boolean cancelled, BlockState state, String verb) {
		if (cancelled) {
			print(verb + " at " + at(b) + " cancelled");
		} else {
			state.update(true);
			print(verb + " at " + at(b) + ": now " + block(b));
		}
	}

	private void breakBlock(StandInPlayer p, Block b) {
		if (b.getTypeId() == 0) {
			print("nothing to break at " + at(b));
			return;
		}
		BlockBreakEvent event = new BlockBreakEvent(b, p);
		call(event);
		if (event.isCancelled()) {
			print("break at " + at(b) + " cancelled");
			return;
		}
		int type = b.getTypeId();
		byte data = b.getData();
		if (p.getGameMode() != GameMode.CREATIVE) {
			for (ItemStack drop : b.getDrops(p.getItemInHand())) {
				b.getWorld().dropItemNaturally(b.getLocation(), drop);
			}
		}
		b.setTypeId(0);
		if (type == 64 || type == 71) {
			Block other = b.getRelative((data & 8) == 0 ? BlockFace.UP : BlockFace.DOWN);
			if (other.getTypeId() == type) {
				other.setTypeId(0);
			}
		}
		print(p.getName() + " broke " + type + ":" + data + " at " + at(b));
	}

	/**
	 * The block (id, data) an item in hand places, or null when it places none.
	 */
	private static int[] placed(ItemStack hand) {
		int type = hand.getTypeId();
		if (type > 0 && type < 256) {
			return new int[] { type, hand.getDurability() & 15 };
		}
		int[][] items = { { 323, 63 }, { 324, 64 }, { 330, 71 }, { 355, 26 }, { 331, 55 }, { 354, 92 }, { 356, 93 },
				{ 338, 83 }, { 379, 117 }, { 380, 118 }, { 390, 140 }, { 397, 144 }, { 404, 149 }, { 391, 141 },
				{ 392, 142 }, { 295, 59 }, { 361, 104 }, { 362, 105 }, { 372, 115 } };
		for (int[] item : items) {
			if (item[0] == type) {
				return new int[] { item[1], type == 397 ? 1 : 0 };
			}
		}
		return null;
	}

	/**
	 * As the server does: the block is set first, BlockPlaceEvent is called, and a cancel puts the old state back.
	 */
	private void place(StandInPlayer p, Block b) {
		ItemStack hand = p.getItemInHand();
		int[] placed = placed(hand);
		if (placed == null) {
			print(p.getName() + " holds nothing that can be placed");
			return;
		}
		BlockState replaced = b.getState();
		b.setTypeIdAndData(placed[0], (byte) placed[1], true);
		// The block placed against is always given as the one below, whatever was clicked, and
		// canBuild starts true; the real server passes the block the player clicked, which may be
		// beside or above, and works out canBuild from spawn protection.
		BlockPlaceEvent event = new BlockPlaceEvent(b, replaced, b.getRelative(BlockFace.DOWN), hand, p, true);
		call(event);
		if (event.isCancelled() || !event.canBuild()) {
			replaced.update(true);
			print("place at " + at(b) + " cancelled");
			return;
		}
		if (placed[0] == 64 || placed[0] == 71) {
			b.getRelative(BlockFace.UP).setTypeIdAndData(placed[0], (byte) 8, true);
		} else if (placed[0] == 26) {
			b.getRelative(BlockFace.WEST).setTypeIdAndData(26, (byte) 8, true);
		}
		useUp(p);
		print(p.getName() + " placed " + block(b) + " at " + at(b));
	}

	/**
	 * PlayerInteractEvent, then, unless denied, the clicked block's use (containers open, doors, trap doors, gates,
	 * levers, buttons, repeaters, cake) or else the item's (bone meal, buckets).
	 */
	private void rightClick(StandInPlayer p, Block b, BlockFace face) {
		ItemStack hand = handOrNull(p);
		PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand, b, face);
		call(event);
		// The host announces a right click with a minecart or boat twice; WatchFox's vehicle listener logs every second.
		int item = hand == null ? 0 : hand.getTypeId();
		if (!event.isCancelled() && (item == 328 || item == 333 || item == 342 || item == 343)) {
			event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand, b, face);
			call(event);
		}
		String done = null;
		if (event.useInteractedBlock() != Result.DENY) {
			done = useBlock(p, b);
		}
		if (done == null && event.useItemInHand() != Result.DENY && hand != null) {
			done = useItem(p, b, face, hand);
		}
		print("right click at " + at(b) + ": " + (done != null ? done
				: event.isCancelled() && event.useItemInHand() == Result.DENY ? "cancelled" : "nothing happens"));
	}

	private String useBlock(StandInPlayer p, Block b) {
		int type = b.getTypeId();
		byte data = b.getData();
		if (b.getState() instanceof InventoryHolder) {
			return p.openInventory(((InventoryHolder) b.getState()).getInventory()) == null ? "open cancelled" : "opened";
		}
		switch (type) {
		case 64:
			Block lower = (data & 8) != 0 ? b.getRelative(BlockFace.DOWN) : b;
			lower.setData((byte) (lower.getData() ^ 4));
			return "door " + ((lower.getData() & 4) != 0 ? "opened" : "closed");
		case 96:
		case 107:
			b.setData((byte) (data ^ 4));
			return ((b.getData() & 4) != 0 ? "opened" : "closed");
		case 69:
			b.setData((byte) (data ^ 8));
			return "lever " + ((b.getData() & 8) != 0 ? "on" : "off");
		case 77:
		case 143:
			// Pressing only sets the powered bit, and no verb in this class clears it again; on
			// the real server a button releases by itself after a short delay.
			b.setData((byte) (data | 8));
			return "button pressed";
		case 93:
		case 94:
			b.setData((byte) (data & 3 | data + 4 & 12));
			return "repeater delay " + ((b.getData() >> 2) + 1);
		case 92:
			if (data + 1 >= 6) {
				b.setTypeId(0);
			} else {
				b.setData((byte) (data + 1));
			}
			return "cake eaten";
		default:
			return null;
		}
	}

	private String useItem(StandInPlayer p, Block b, BlockFace face, ItemStack hand) {
		int type = b.getTypeId();
		if (hand.getTypeId() == 325) {
			return bucketFill(p, b.isLiquid() ? b : b.getRelative(face));
		}
		if (hand.getTypeId() == 326 || hand.getTypeId() == 327) {
			return bucketEmpty(p, b, face);
		}
		if (hand.getTypeId() != 351 || hand.getDurability() != 15) {
			return null;
		}
		String done;
		if (type == 6) {
			done = tree(p, b);
		} else if (type == 39 || type == 40) {
			done = mushroom(p, b);
		} else if (type == 59 || type == 104 || type == 105 || type == 141 || type == 142 || type == 127) {
			b.setData((byte) (type == 127 ? b.getData() & 3 | 8 : 7));
			done = "bone meal grew " + block(b);
		} else if (type == 2 && b.getRelative(BlockFace.UP).getTypeId() == 0) {
			b.getRelative(BlockFace.UP).setTypeIdAndData(31, (byte) 1, true);
			done = "bone meal grew grass";
		} else {
			return null;
		}
		if (!done.endsWith("cancelled")) {
			useUp(p);
		}
		return done;
	}

	private String bucketFill(StandInPlayer p, Block liquid) {
		ItemStack hand = p.getItemInHand();
		if (hand.getTypeId() != 325) {
			return p.getName() + " holds no empty bucket";
		}
		if (!liquid.isLiquid()) {
			return "no liquid at " + at(liquid);
		}
		Material filled = liquid.getTypeId() <= 9 ? Material.WATER_BUCKET : Material.LAVA_BUCKET;
		// The face is always SELF here; the real server passes the face of the block the player
		// clicked.
		PlayerBucketFillEvent event = new PlayerBucketFillEvent(p, liquid, BlockFace.SELF, filled, new ItemStack(filled));
		call(event);
		if (event.isCancelled()) {
			return "bucket fill at " + at(liquid) + " cancelled";
		}
		liquid.setTypeId(0);
		if (p.getGameMode() != GameMode.CREATIVE) {
			if (hand.getAmount() > 1) {
				useUp(p);
				p.getInventory().addItem(event.getItemStack());
			} else {
				p.setItemInHand(event.getItemStack());
			}
		}
		return p.getName() + " filled a bucket at " + at(liquid);
	}

	private String bucketEmpty(StandInPlayer p, Block clicked, BlockFace face) {
		ItemStack hand = p.getItemInHand();
		if (hand.getTypeId() != 326 && hand.getTypeId() != 327) {
			return p.getName() + " holds no filled bucket";
		}
		Block target = clicked.getRelative(face);
		PlayerBucketEmptyEvent event = new PlayerBucketEmptyEvent(p, clicked, face, hand.getType(), new ItemStack(325));
		call(event);
		if (event.isCancelled()) {
			return "bucket empty at " + at(target) + " cancelled";
		}
		target.setTypeIdAndData(hand.getTypeId() == 326 ? 8 : 10, (byte) 0, true);
		if (p.getGameMode() != GameMode.CREATIVE) {
			p.setItemInHand(event.getItemStack());
		}
		return p.getName() + " emptied a bucket at " + at(target);
	}

	/**
	 * A sapling grown by bone meal: a trunk of five logs under leaves, as StructureGrowEvent's block states.
	 */
	private String tree(StandInPlayer p, Block sapling) {
		int kind = sapling.getData() & 3;
		List<BlockState> states = new ArrayList<>();
		for (int dy = 0; dy < 7; dy++) {
			int radius = dy < 3 ? 0 : dy < 5 ? 2 : 1;
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					boolean trunk = dx == 0 && dz == 0 && dy < 5;
					Block b = sapling.getRelative(dx, dy, dz);
					if (trunk || Math.abs(dx) + Math.abs(dz) < 2 * radius && (b.getTypeId() == 0 || b.getTypeId() == 18)) {
						states.add(state(b, trunk ? 17 : 18, kind));
					}
				}
			}
		}
		TreeType species = kind == 1 ? TreeType.REDWOOD : kind == 2 ? TreeType.BIRCH : kind == 3 ? TreeType.SMALL_JUNGLE
				: TreeType.TREE;
		return grow(new StructureGrowEvent(sapling.getLocation(), species, true, p, states));
	}

	/**
	 * A mushroom grown by bone meal: a stem of three under a 3 by 3 cap.
	 */
	private String mushroom(StandInPlayer p, Block small) {
		int huge = small.getTypeId() == 39 ? 99 : 100;
		List<BlockState> states = new ArrayList<>();
		for (int dy = 0; dy < 3; dy++) {
			states.add(state(small.getRelative(0, dy, 0), huge, 10));
		}
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				states.add(state(small.getRelative(dx, 3, dz), huge, 14));
			}
		}
		return grow(new StructureGrowEvent(small.getLocation(), huge == 99 ? TreeType.BROWN_MUSHROOM
				: TreeType.RED_MUSHROOM, true, p, states));
	}

	private static BlockState state(Block b, int type, int data) {
		BlockState state = b.getState();
		state.setTypeId(type);
		state.setRawData((byte) data);
		return state;
	}

	private String grow(StructureGrowEvent event) {
		call(event);
		if (event.isCancelled()) {
			return event.getSpecies() + " growth cancelled";
		}
		for (BlockState state : event.getBlocks()) {
			state.update(true);
		}
		return "grew " + event.getSpecies() + " of " + event.getBlocks().size() + " blocks";
	}

	private void structureGrow(String[] a) throws Exception {
		StandInPlayer p = a[1].equals("-") ? null : server.player(a[1]);
		World w = p != null ? p.getWorld() : world(a, 99);
		List<BlockState> states = new ArrayList<>();
		for (int k = 2; k + 3 < a.length; k += 4) {
			int[] to = id(a[k + 3]);
			states.add(state(block(w, a, k), to[0], to[1]));
		}
		print(grow(new StructureGrowEvent(states.get(0).getLocation(), TreeType.TREE, p != null, p, states)));
	}

	private void sign(StandInPlayer p, Block b, String text) {
		if (b.getTypeId() != 63 && b.getTypeId() != 68) {
			print("no sign at " + at(b));
			return;
		}
		String[] lines = Arrays.copyOf(text.split("\\|", -1), 4);
		for (int k = 0; k < 4; k++) {
			lines[k] = lines[k] == null ? "" : lines[k];
		}
		SignChangeEvent event = new SignChangeEvent(b, p, lines);
		call(event);
		if (event.isCancelled()) {
			print("sign change at " + at(b) + " cancelled");
			return;
		}
		Sign sign = (Sign) b.getState();
		for (int k = 0; k < 4; k++) {
			sign.setLine(k, event.getLine(k));
		}
		sign.update();
		print("sign at " + at(b) + ": " + String.join("|", sign.getLines()));
	}

	private void drop(StandInPlayer p, int amount) {
		ItemStack hand = p.getItemInHand();
		if (hand.getTypeId() == 0 || amount <= 0) {
			print(p.getName() + " has nothing to drop");
			return;
		}
		ItemStack dropped = hand.clone();
		dropped.setAmount(Math.min(amount, hand.getAmount()));
		Item item = p.getWorld().dropItem(p.getLocation(), dropped);
		PlayerDropItemEvent event = new PlayerDropItemEvent(p, item);
		call(event);
		if (event.isCancelled()) {
			item.remove();
			print("drop cancelled");
			return;
		}
		hand.setAmount(hand.getAmount() - dropped.getAmount());
		p.setItemInHand(hand.getAmount() > 0 ? hand : null);
		print(p.getName() + " dropped " + item(dropped));
	}

	/**
	 * The nearest dropped item within 3 blocks (of that id and data when given); with an id and none lying there,
	 * one is made at the player's feet.
	 */
	private void pickup(StandInPlayer p, int[] wanted, int amount) {
		Item item = null;
		double best = 9;
		for (Entity entity : ((StandInWorld) p.getWorld()).entities) {
			if (entity instanceof Item && entity.getLocation().distanceSquared(p.getLocation()) <= best
					&& (wanted == null || ((Item) entity).getItemStack().getTypeId() == wanted[0]
							&& ((Item) entity).getItemStack().getDurability() == wanted[1])) {
				item = (Item) entity;
				best = entity.getLocation().distanceSquared(p.getLocation());
			}
		}
		if (item == null && wanted != null) {
			item = p.getWorld().dropItem(p.getLocation(), new ItemStack(wanted[0], amount, (short) wanted[1]));
		}
		if (item == null) {
			print("nothing to pick up near " + p.getName());
			return;
		}
		// The remaining count is always 0 here, however much of the stack fits; the real server
		// passes how many items of the stack would stay on the ground after the pickup.
		PlayerPickupItemEvent event = new PlayerPickupItemEvent(p, item, 0);
		call(event);
		if (event.isCancelled()) {
			print("pickup cancelled");
			return;
		}
		HashMap<Integer, ItemStack> rest = p.getInventory().addItem(item.getItemStack());
		if (rest.isEmpty()) {
			item.remove();
		} else {
			item.setItemStack(rest.get(0));
		}
		print(p.getName() + " picked up " + item(item.getItemStack()));
	}

	/**
	 * "death TARGET [KILLER|CAUSE]": an online player, or a mob by its entity type name (dying where its killer stands,
	 * else at the spawn); a killer player, or a damage cause name.
	 */
	private void death(String[] a) throws Exception {
		StandInPlayer killer = null;
		DamageCause cause = null;
		if (a.length > 2) {
			if (server.getPlayerExact(a[2]) != null) {
				killer = (StandInPlayer) server.getPlayerExact(a[2]);
			} else {
				cause = DamageCause.valueOf(a[2].toUpperCase());
			}
		}
		StandInPlayer target = (StandInPlayer) server.getPlayerExact(a[1]);
		LivingEntity victim;
		Location where;
		List<ItemStack> drops = new ArrayList<>();
		if (target != null) {
			victim = target;
			target.killer = killer;
			for (ItemStack stack : target.getInventory()) {
				if (stack != null) {
					drops.add(stack.clone());
				}
			}
		} else {
			Class<? extends Entity> kind = EntityType.valueOf(a[1].toUpperCase()).getEntityClass();
			if (kind == null || !LivingEntity.class.isAssignableFrom(kind)) {
				print(a[1] + " is no living entity");
				return;
			}
			where = killer != null ? killer.getLocation() : server.getWorld("world", true).getSpawnLocation();
			victim = (LivingEntity) where.getWorld().spawn(where, kind);
			StandInEntity.of(victim).killer = killer;
		}
		where = victim.getLocation();
		if (killer != null || cause != null) {
			// A plain EntityDamageEvent with a fixed 20 damage is recorded, even when a killer
			// player is given; the real server records an EntityDamageByEntityEvent for a blow
			// from an entity, with the damage actually dealt.
			victim.setLastDamageCause(new EntityDamageEvent(victim, killer != null ? DamageCause.ENTITY_ATTACK : cause, 20));
		}
		EntityDeathEvent event = new EntityDeathEvent(victim, drops);
		call(event);
		for (ItemStack drop : event.getDrops()) {
			where.getWorld().dropItemNaturally(where, drop);
		}
		if (target != null) {
			target.getInventory().clear();
			target.killer = null;
			target.setLastDamageCause(null);
		} else {
			victim.remove();
		}
		print(a[1] + " died" + (killer != null ? ", killed by " + killer.getName() : cause != null ? " of " + cause : ""));
	}

	private void vehicleDestroy(String[] a) throws Exception {
		StandInPlayer p = a.length > 5 ? server.player(a[5]) : null;
		World w = p != null ? p.getWorld() : world(a, 99);
		Class<? extends Vehicle> kind;
		int item;
		switch (a[1].toLowerCase()) {
		case "boat":
			kind = Boat.class;
			item = 333;
			break;
		case "minecart":
			kind = Minecart.class;
			item = 328;
			break;
		case "poweredminecart":
			kind = PoweredMinecart.class;
			item = 343;
			break;
		case "storageminecart":
			kind = StorageMinecart.class;
			item = 342;
			break;
		default:
			print("no vehicle kind " + a[1]);
			return;
		}
		Location where = new Location(w, i(a[2]), i(a[3]), i(a[4]));
		Vehicle vehicle = w.spawn(where, kind);
		VehicleDestroyEvent event = new VehicleDestroyEvent(vehicle, p);
		call(event);
		// The vehicle is spawned only to carry the event and is removed whether or not the event
		// is cancelled; on the real server a cancelled destroy leaves the vehicle in the world.
		vehicle.remove();
		if (event.isCancelled()) {
			print(a[1] + " destroy cancelled");
			return;
		}
		w.dropItemNaturally(where, new ItemStack(item));
		print(a[1] + " destroyed at " + a[2] + " " + a[3] + " " + a[4]);
	}

	/**
	 * "paintingplace PLAYER x y z [FACE] [ART]": the painting hangs on the block's face (NORTH if not given).
	 */
	private void paintingPlace(StandInPlayer p, Block wall, String[] a) {
		BlockFace face = BlockFace.NORTH;
		Art art = Art.KEBAB;
		for (int k = 5; k < a.length; k++) {
			if (Art.getByName(a[k]) != null) {
				art = Art.getByName(a[k]);
			} else {
				face = BlockFace.valueOf(a[k].toUpperCase());
			}
		}
		Painting painting = wall.getWorld().spawn(wall.getRelative(face).getLocation(), Painting.class);
		painting.setArt(art);
		PaintingPlaceEvent event = new PaintingPlaceEvent(painting, p, wall, face);
		call(event);
		if (event.isCancelled()) {
			painting.remove();
			print("painting place cancelled");
			return;
		}
		useUp(p);
		print(p.getName() + " hung " + art + " at " + at(wall.getRelative(face)));
	}

	private void paintingBreak(Block at, StandInPlayer p) {
		Painting painting = null;
		for (Entity entity : ((StandInWorld) at.getWorld()).entities) {
			Location l = entity.getLocation();
			if (entity instanceof Painting && l.getBlockX() == at.getX() && l.getBlockY() == at.getY()
					&& l.getBlockZ() == at.getZ()) {
				painting = (Painting) entity;
			}
		}
		if (painting == null) {
			print("no painting at " + at(at));
			return;
		}
		PaintingBreakEvent event = p != null ? new PaintingBreakByEntityEvent(painting, p)
				: new PaintingBreakEvent(painting, PaintingBreakEvent.RemoveCause.PHYSICS);
		call(event);
		if (event.isCancelled()) {
			print("painting break cancelled");
			return;
		}
		painting.remove();
		at.getWorld().dropItemNaturally(at.getLocation(), new ItemStack(321));
		print("painting " + painting.getArt() + " at " + at(at) + " broken" + (p != null ? " by " + p.getName() : ""));
	}

	/**
	 * A click on a raw slot of the open view: a left click picks up, puts down, merges or swaps with the cursor; a
	 * right click picks up half or puts down one; a shift click moves the stack to the other side.
	 */
	private void click(StandInPlayer p, int slot, boolean right, boolean shift) {
		InventoryView view = p.openContainer();
		if (view == null || slot < 0 || slot >= view.countSlots()) {
			print(view == null ? p.getName() + " has nothing open" : "no slot " + slot);
			return;
		}
		InventoryClickEvent event = new InventoryClickEvent(view, slot, right, shift);
		call(event);
		if (event.isCancelled()) {
			print("click cancelled");
			return;
		}
		ItemStack current = view.getItem(slot);
		ItemStack cursor = p.getItemOnCursor().getTypeId() == 0 ? null : p.getItemOnCursor();
		if (shift) {
			if (current != null) {
				Inventory other = slot < view.getTopInventory().getSize() ? view.getBottomInventory()
						: view.getTopInventory();
				HashMap<Integer, ItemStack> rest = other.addItem(current.clone());
				view.setItem(slot, rest.isEmpty() ? null : rest.get(0));
			}
		} else if (cursor == null) {
			if (current != null) {
				ItemStack taken = current.clone();
				taken.setAmount(right ? (current.getAmount() + 1) / 2 : current.getAmount());
				current.setAmount(current.getAmount() - taken.getAmount());
				view.setItem(slot, current.getAmount() > 0 ? current : null);
				p.setItemOnCursor(taken);
			}
		} else if (current == null || current.isSimilar(cursor)) {
			int have = current == null ? 0 : current.getAmount();
			int put = Math.min(right ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - have);
			ItemStack now = cursor.clone();
			now.setAmount(have + put);
			view.setItem(slot, now);
			cursor.setAmount(cursor.getAmount() - put);
			p.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
		} else {
			view.setItem(slot, cursor);
			p.setItemOnCursor(current);
		}
		print(p.getName() + " clicked slot " + slot + ": slot " + item(view.getItem(slot)) + ", cursor "
				+ item(p.getItemOnCursor()));
	}

	private void explode(String[] a) {
		int count = (a.length - 1) / 3;
		World w = world(a, (a.length - 1) % 3 == 1 ? a.length - 1 : 99);
		List<Block> blocks = new ArrayList<>();
		for (int k = 0; k < count; k++) {
			blocks.add(block(w, a, 1 + 3 * k));
		}
		// The event always has a null entity and a fixed yield of 0.3; the real server names the
		// exploding entity, such as a creeper or primed TNT, when there is one.
		EntityExplodeEvent event = new EntityExplodeEvent(null, blocks.get(0).getLocation(), blocks, 0.3F);
		call(event);
		if (event.isCancelled()) {
			print("explosion cancelled");
			return;
		}
		for (Block b : event.blockList()) {
			b.setTypeId(0);
		}
		print("explosion removed " + event.blockList().size() + " blocks");
	}

	/**
	 * The piston data of a direction: 0 down, 1 up, 2 -z, 3 +z, 4 -x, 5 +x.
	 */
	private static int pistonData(BlockFace face) {
		return face.getModY() != 0 ? (face.getModY() < 0 ? 0 : 1)
				: face.getModZ() != 0 ? (face.getModZ() < 0 ? 2 : 3) : (face.getModX() < 0 ? 4 : 5);
	}

	private void pistonExtend(Block piston, BlockFace face) {
		if (piston.getTypeId() != 29 && piston.getTypeId() != 33 || (piston.getData() & 8) != 0) {
			print("no retracted piston at " + at(piston));
			return;
		}
		int length = 0;
		while (piston.getRelative(face, length + 1).getTypeId() != 0 && !piston.getRelative(face, length + 1).isLiquid()) {
			if (++length > 12) {
				print("too many blocks to push");
				return;
			}
		}
		BlockPistonExtendEvent event = new BlockPistonExtendEvent(piston, length, face);
		call(event);
		if (event.isCancelled()) {
			print("piston extend cancelled");
			return;
		}
		for (int k = length; k >= 1; k--) {
			Block from = piston.getRelative(face, k);
			piston.getRelative(face, k + 1).setTypeIdAndData(from.getTypeId(), from.getData(), true);
		}
		int data = pistonData(face);
		piston.getRelative(face).setTypeIdAndData(34, (byte) (data | (piston.getTypeId() == 29 ? 8 : 0)), true);
		piston.setData((byte) (data | 8));
		print("piston at " + at(piston) + " extended, pushing " + length + " blocks");
	}

	private void pistonRetract(Block piston, BlockFace face) {
		if (piston.getTypeId() != 29 && piston.getTypeId() != 33 || (piston.getData() & 8) == 0) {
			print("no extended piston at " + at(piston));
			return;
		}
		// The host announces a retraction twice; WatchFox's retract listeners log every second.
		for (int i = 0; i < 2; i++) {
			BlockPistonRetractEvent event = new BlockPistonRetractEvent(piston, face);
			call(event);
			if (event.isCancelled()) {
				print("piston retract cancelled");
				return;
			}
		}
		Block head = piston.getRelative(face);
		head.setTypeId(0);
		piston.setData((byte) (piston.getData() & 7));
		Block pulled = piston.getRelative(face, 2);
		if (piston.getTypeId() == 29 && pulled.getTypeId() != 0 && !pulled.isLiquid()) {
			head.setTypeIdAndData(pulled.getTypeId(), pulled.getData(), true);
			pulled.setTypeId(0);
		}
		print("piston at " + at(piston) + " retracted");
	}

	private void flow(Block from, Block to) {
		if (!from.isLiquid()) {
			print("no liquid at " + at(from));
			return;
		}
		BlockFromToEvent event = new BlockFromToEvent(from, to);
		call(event);
		if (event.isCancelled()) {
			print("flow cancelled");
			return;
		}
		to.setTypeIdAndData(from.getTypeId() <= 9 ? 8 : 10,
				(byte) (to.getY() < from.getY() ? 8 : Math.min(7, (from.getData() & 7) + 1)), true);
		print("flowed to " + at(to) + ": now " + block(to));
	}
}
