/*
 * Turns Bukkit world and player events into records passed to token.logEvent: world, block
 * coordinates, a one-byte action code, a player name or "environment", a block or item id, a data
 * byte, and a string or byte payload such as a prior block, sign text, a quantity or a
 * destination. Each register method adds its own anonymous listener, and flags in logging decide
 * which extra records are written. Break-style handlers go on to logOtherBreaks for neighbour
 * blocks, and place-style ones to logOtherPlaces for partner halves, some after a one-tick delay.
 * Container use is tracked in states from open to close. The rollback and replay factories return
 * tasks that write logged signs, container items, spawner types and blocks back.
 */
package net.welsarel.mc.watchfox.logger.bukkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.SimpleEvent;
import net.welsarel.mc.watchfox.api.util.APIUtil;
import net.welsarel.mc.watchfox.api.util.IntUnion;
import net.welsarel.mc.watchfox.logger.Logger;
import net.welsarel.mc.watchfox.util.Util;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Sign;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.Boat;
import org.bukkit.entity.CaveSpider;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Giant;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.MushroomCow;
import org.bukkit.entity.Ocelot;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Pig;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Player;
import org.bukkit.entity.PoweredMinecart;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Snowman;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Squid;
import org.bukkit.entity.StorageMinecart;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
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
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.painting.PaintingBreakByEntityEvent;
import org.bukkit.event.painting.PaintingBreakEvent;
import org.bukkit.event.painting.PaintingPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Works on state inherited from Logger: token receives every record, logging holds on/off flags
 * read by index, and the id sets rightclicknochange, rightclickstatechange, leftclicknochange,
 * leftclickstatechange, topbreakers, sidebreakers and solidblocks pick which blocks the interact
 * and break logic looks at.
 */
public class BukkitLogger extends Logger {
	@Override
	public void registerBlockBreakListener() {
		// Every handler in this class is registered on the plugin core at MONITOR priority with
		// ignoreCancelled, so under Bukkit's rules it runs after all other listeners of its event
		// and never for an event one of them cancelled; records only describe changes that go
		// ahead.
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void blockBreak(BlockBreakEvent event) {
				// BlockBreakEvent fires while the block is still in place, so its type, data and
				// any spawner or sign state can still be read here.
				Block block = event.getBlock();
				final String playername = event.getPlayer().getName();
				// A block of id 79 broken outside creative mode and outside the Nether gets a
				// payload holding id 9 with data 0, built by the same encoder the place handler
				// uses for the replaced block; every other break carries spawnerData, which is
				// empty unless the block is a spawner.
				if (block.getTypeId() == 79
						&& !event.getPlayer().getGameMode().equals(GameMode.CREATIVE)
						&& !block.getWorld().getEnvironment()
								.equals(World.Environment.NETHER)) {
					token.logEvent(block.getWorld().getName(), block.getX(),
							block.getY(), block.getZ(),
							(byte) 0, playername, 79,
							block.getData(),
							APIUtil
									.convertSimpleBlockToByteArray(9,
											(byte) 0));
				} else {
					token.logEvent(block.getWorld().getName(), block.getX(),
							block.getY(), block.getZ(),
							(byte) 0, playername,
							block.getTypeId(), block.getData(),
							spawnerData(block));
				}
				// With flag 12 on, a broken sign's text is written as a code 12 record, the code
				// the sign change listener also uses, so a rollback can restore it; this runs
				// before logOtherBreaks, which may log further signs found next to this one.
				if (logging[12])
					logSignChangeIfSign(block, playername);
				// Unlike the burn, explode, fade and bucket fill handlers, the break handler runs
				// the neighbour checks whatever flag 0 says.
				logOtherBreaks(block, playername, (byte) 0);
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerBlockPlaceListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void blockPlace(BlockPlaceEvent event) {
				// The name is read now because the task below runs a tick later; the event object
				// itself is captured and read at that later time.
				final String playername = event.getPlayer().getName();
				// The main record waits one tick (the 1L delay), so its id and data are what the
				// world holds once the place has settled, while the payload's replaced block comes
				// from the event's saved replaced state.
				Bukkit.getScheduler().scheduleSyncDelayedTask(
						(Plugin) WatchFox.instance.core, new Runnable() {
							@Override
							public void run() {
								Block block = event.getBlock();
								token.logEvent(block.getWorld().getName(),
										block.getX(), block.getY(),
										block.getZ(),
										(byte) 1,
										playername,
										block.getTypeId(),
										block.getData(),
										APIUtil.convertSimpleBlockToByteArray(
														event.getBlockReplacedState()
																.getTypeId(),
														event.getBlockReplacedState()
																.getRawData()));
								// logOtherPlaces runs inside the same delayed task, so it sees the
								// placed block and its surroundings only after the world has them.
								logOtherPlaces(block, playername,
										(byte) 1);
							}
						}, 1L);
				// With flag 0 on, a block of id 111 directly above the placed block is recorded
				// under code 0, the break code, straight away rather than a tick later;
				// logOtherPlaces repeats the same test in the delayed task when the placed id is
				// not 26, 64, 71 or 90.
				if (logging[0]) {
					Block temp = event.getBlock().getRelative(BlockFace.UP);
					if (temp.getTypeId() == 111) {
						token.logEvent(temp.getWorld().getName(),
								temp.getX(), temp.getY(), temp.getZ(),
								(byte) 0, playername, 111,
								temp.getData(), "");
					}
				}
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerBlockFormListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void blockForm(BlockFormEvent event) {
				Block block = event.getBlock();
				// BlockFormEvent comes before the change: the new state's id and data are recorded
				// as the result, and the block as it still stands becomes the payload, the same
				// result-plus-prior layout the place handler uses.
				token.logEvent(block.getWorld().getName(), block.getX(),
						block.getY(), block.getZ(),
						(byte) 2,
						"environment",
						event.getNewState().getTypeId(),
						event.getNewState().getRawData(),
						APIUtil.convertSimpleBlockToByteArray(
								block.getTypeId(), block.getData()));
				logOtherPlaces(block, "environment", (byte) 2);
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerLiquidFlowListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void liquidFlow(BlockFromToEvent event) {
				// Flow is recorded at the destination block, with the source liquid's id and data
				// as the result and the destination's current content as the payload; no neighbour
				// checks follow.
				Block from = event.getBlock();
				Block block = event.getToBlock();
				token.logEvent(block.getWorld().getName(), block.getX(),
						block.getY(), block.getZ(),
						(byte) 9,
						"environment",
						from.getTypeId(),
						from.getData(),
						APIUtil.convertSimpleBlockToByteArray(
								block.getTypeId(), block.getData()));
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerBlockGrowListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void blockGrow(BlockGrowEvent event) {
				Block block = event.getBlock();
				// Same layout as the form handler, under code 3.
				token.logEvent(block.getWorld().getName(), block.getX(),
						block.getY(), block.getZ(),
						(byte) 3,
						"environment",
						event.getNewState().getTypeId(),
						event.getNewState().getRawData(),
						APIUtil.convertSimpleBlockToByteArray(
								block.getTypeId(), block.getData()));
				logOtherPlaces(block, "environment", (byte) 3);
			}

			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void bigGrow(StructureGrowEvent event) {
				// A structure grown by a player is credited to that player; with no player the
				// whole structure is credited to "environment".
				String grower;
				if (event.getPlayer() != null)
					grower = event.getPlayer().getName();
				else
					grower = "environment";
				// Each BlockState in the list carries the new content of its spot, while
				// state.getBlock() reads the world, which still holds the old content, so each
				// record pairs the new content with the prior block at the same spot.
				for (BlockState state : event.getBlocks()) {
					Block block = state.getBlock();
					token.logEvent(state.getWorld().getName(), state.getX(),
							state.getY(), state.getZ(),
							(byte) 3,
							grower,
							state.getTypeId(),
							state.getRawData(),
							APIUtil.convertSimpleBlockToByteArray(
									block.getTypeId(), block.getData()));
				}
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerBlockBurnListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void blockBurn(BlockBurnEvent event) {
				Block block = event.getBlock();
				// Burn, explode and fade records carry spawnerData like the break handler; their
				// neighbour checks run only with flag 0 on, credited to "environment" under code
				// 0.
				token.logEvent(block.getWorld().getName(), block.getX(),
						block.getY(), block.getZ(),
						(byte) 4, "environment",
						block.getTypeId(), block.getData(),
						spawnerData(block));
				if (logging[12])
					logSignChangeIfSign(block, "environment");
				if (logging[0])
					logOtherBreaks(block, "environment", (byte) 0);
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerBlockExplodeListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void blockExplode(EntityExplodeEvent event) {
				// Each block still in the explosion's list gets its own code 5 record, then its
				// sign text and neighbours as the flags allow; blocks taken out of the list by
				// earlier listeners are not logged.
				for (Block block : event.blockList()) {
					token.logEvent(block.getWorld().getName(),
							block.getX(), block.getY(), block.getZ(),
							(byte) 5, "environment",
							block.getTypeId(), block.getData(),
							spawnerData(block));
					if (logging[12])
						logSignChangeIfSign(block, "environment");
					if (logging[0])
						logOtherBreaks(block, "environment", (byte) 0);
				}
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerBlockFadeListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void blockFade(BlockFadeEvent event) {
				Block block = event.getBlock();
				// The same id 79 special case as in the break handler, here without the game mode
				// test since no player is involved.
				if (block.getTypeId() == 79
						&& !block.getWorld().getEnvironment()
								.equals(World.Environment.NETHER)) {
					token.logEvent(block.getWorld().getName(), block.getX(),
							block.getY(), block.getZ(),
							(byte) 6, "environment",
							block.getTypeId(), block.getData(),
							APIUtil
									.convertSimpleBlockToByteArray(9,
											(byte) 0));
				} else {
					token.logEvent(block.getWorld().getName(), block.getX(),
							block.getY(), block.getZ(),
							(byte) 6, "environment",
							block.getTypeId(), block.getData(),
							spawnerData(block));
				}
				if (logging[0])
					logOtherBreaks(block, "environment", (byte) 0);
			}

			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void blockDecay(LeavesDecayEvent event) {
				Block block = event.getBlock();
				// Leaf decay reuses the fade code 6 with an empty payload.
				token.logEvent(block.getWorld().getName(), block.getX(),
						block.getY(), block.getZ(),
						(byte) 6, "environment",
						block.getTypeId(), block.getData(),
						"");
				if (logging[0])
					logOtherBreaks(block, "environment", (byte) 0);
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerBucketFillListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void bucketFill(PlayerBucketFillEvent event) {
				// The record names the block next to the clicked face, with the bucket's own
				// material id as the id and that block's data as the data byte.
				final Block block = event.getBlockClicked().getRelative(
						event.getBlockFace());
				token.logEvent(block.getWorld().getName(), block.getX(),
						block.getY(), block.getZ(),
						(byte) 7, event.getPlayer().getName(),
						event.getBucket().getId(),
						block.getData(), "");
				// With flag 0 on, neighbours of the filled spot are checked under code 0, credited
				// to the player.
				if(logging[0])
					logOtherBreaks(block, event.getPlayer().getName(), (byte) 0);
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerBucketEmptyListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void bucketEmpty(PlayerBucketEmptyEvent event) {
				Block block = event.getBlockClicked().getRelative(
						event.getBlockFace());
				// Emptying records the bucket's material id with data 0, and the block currently
				// at the target spot as the payload.
				token.logEvent(block.getWorld().getName(), block.getX(),
						block.getY(), block.getZ(),
						(byte) 8, event.getPlayer().getName(),
						event.getBucket().getId(),
						(byte) 0,
						APIUtil.convertSimpleBlockToByteArray(
								block.getTypeId(), block.getData()));
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerEntityBreakListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void vehicleBreak(VehicleDestroyEvent event) {
				Entity attacker = event.getAttacker();
				Vehicle vehicle = event.getVehicle();
				int id;
				// Order matters: Bukkit's PoweredMinecart and StorageMinecart are subtypes of
				// Minecart, so they are tested before it and keep their own ids 343 and 342; a
				// vehicle that is none of these four is not logged at all.
				if (vehicle instanceof Boat) {
					id = 333;
				} else if (vehicle instanceof PoweredMinecart) {
					id = 343;
				} else if (vehicle instanceof StorageMinecart) {
					id = 342;
				} else if (vehicle instanceof Minecart) {
					id = 328;
				} else {
					return;
				}
				String breaker;
				// Credit goes to an attacking player; with no attacker at all, to a player riding
				// the vehicle; in every other case, a non-player attacker included, to
				// "environment".
				if (attacker instanceof Player)
					breaker = ((Player) attacker).getName();
				else if (attacker == null
						&& vehicle.getPassenger() instanceof Player)
					breaker = ((Player) vehicle.getPassenger()).getName();
				else
					breaker = "environment";
				Location loc = vehicle.getLocation();
				// The vehicle's exact location is rounded down to block coordinates by getBlockX,
				// getBlockY and getBlockZ.
				token.logEvent(vehicle.getWorld().getName(), loc.getBlockX(),
						loc.getBlockY(), loc.getBlockZ(),
						(byte) 10, breaker, id, (byte) 0,
						"");
			}

			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void paintingBreak(PaintingBreakEvent event) {
				Painting painting = event.getPainting();
				// The art id, narrowed to a byte, is the data byte of every painting record, break
				// or place, with 321 as the id.
				final byte type = (byte) painting.getArt().getId();
				Location loc = painting.getLocation();
				// The cast relies on Bukkit raising ENTITY-caused breaks as
				// PaintingBreakByEntityEvent; only a player remover is named, while any other
				// remover and any other cause is logged as "environment".
				if (event.getCause() == PaintingBreakEvent.RemoveCause.ENTITY) {
					PaintingBreakByEntityEvent byEntity = (PaintingBreakByEntityEvent) event;
					if (byEntity.getRemover() instanceof Player) {
						token.logEvent(painting.getWorld().getName(),
								loc.getBlockX(), loc.getBlockY(),
								loc.getBlockZ(), (byte) 10,
								((Player) byEntity.getRemover()).getName(), 321,
								type, "");
					} else {
						token.logEvent(painting.getWorld().getName(),
								loc.getBlockX(), loc.getBlockY(),
								loc.getBlockZ(), (byte) 10,
								"environment", 321,
								type, "");
					}
				} else {
					token.logEvent(painting.getWorld().getName(),
							loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
							(byte) 10, "environment", 321,
							type, "");
				}
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerEntityPlaceListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			boolean doubleTap = true; // toggled on each event so only every second one is logged

			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void vehiclePlace(PlayerInteractEvent event) {
				// Only right-clicks on a block while holding item id 333, 328, 343 or 342, the ids
				// the vehicle break handler gives a boat and the three minecart kinds, can lead to
				// a record.
				if (event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
					ItemStack item = event.getPlayer().getItemInHand();
					if ((item.getTypeId() == 333) || (item.getTypeId() == 328)
							|| (item.getTypeId() == 343)
							|| (item.getTypeId() == 342)) {
						// The flag flips before the clicked block is looked at, so a minecart
						// right-click on a block other than 66, 27 or 28 still counts toward the
						// pairing.
						doubleTap = !doubleTap;
						if (doubleTap)
							return;
						Block block = event.getClickedBlock();
						// A boat is logged on whatever block was clicked; the minecart ids are
						// logged only on blocks of id 66, 27 or 28, with the held item's id as the
						// record's id and data 0.
						if (item.getTypeId() == 333) {
							token.logEvent(block.getWorld().getName(),
									block.getX(), block.getY(), block.getZ(),
									(byte) 11,
									event.getPlayer().getName(),
									333, (byte) 0, "");
						} else if ((block.getTypeId() == 66)
								|| (block.getTypeId() == 27)
								|| (block.getTypeId() == 28)) {
							token.logEvent(block.getWorld().getName(),
									block.getX(), block.getY(), block.getZ(),
									(byte) 11,
									event.getPlayer().getName(),
									item.getTypeId(), (byte) 0, "");
						}
					}
				}
			}

			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void paintingPlace(PaintingPlaceEvent event) {
				// Logged at the painting's block position, credited to the placing player under
				// code 11, the code vehicle places also use.
				Location loc = event.getPainting().getLocation();
				token.logEvent(loc.getWorld().getName(), loc.getBlockX(),
						loc.getBlockY(), loc.getBlockZ(),
						(byte) 11,
						event.getPlayer().getName(),
						321, (byte) event.getPainting().getArt().getId(),
						"");
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerSignChangeListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void signChange(SignChangeEvent event) {
				Block block = event.getBlock();
				String[] lines = event.getLines();
				// The payload is nine '\0'-separated fields: four empty ones, the four new lines,
				// then an empty tail. logSignChangeIfSign writes the old lines into the first four
				// fields instead, so the sign changers read old text at fields 0 to 3 and new text
				// at 4 to 7. For lines "A","B","","" the fields are four empties, A, B, two
				// empties and the tail.
				token.logEvent(block.getWorld().getName(), block.getX(),
						block.getY(), block.getZ(),
						(byte) 12, event.getPlayer().getName(),
						0, (byte) 0,
						new StringBuilder("\0\0\0\0").append(lines[0])
								.append('\0').append(lines[1]).append('\0')
								.append(lines[2]).append('\0')
								.append(lines[3]).append("\0").toString());
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerPlayerInteractListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void playerInteract(PlayerInteractEvent event) {
				// Right-clicks are matched in a fixed order: the no-change set, then the
				// state-change set, then block 46 with held item 259, then block 2 with held item
				// 351; the first match wins, so an id in both sets is only treated as no-change.
				if (event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
					Block block = event.getClickedBlock();
					if (rightclicknochange.contains(block.getTypeId())) {
						logInteractNoChange(block, event.getPlayer().getName());
					} else if (rightclickstatechange.contains(block.getTypeId())) {
						logInteractWithChange(block, event.getPlayer().getName());
					}
					else if ((block.getTypeId() == 46)
							&& (event.getPlayer().getItemInHand().getTypeId() == 259)) {
						logInteractNoChange(block, event.getPlayer().getName());
					} else if ((block.getTypeId() == 2)
							&& (event.getPlayer().getItemInHand().getTypeId() == 351) && (event
							.getPlayer().getItemInHand().getData().getData() == 15)) {
						logInteractNoChange(block, event.getPlayer().getName());
					}
				} else if (event.getAction().equals(Action.LEFT_CLICK_BLOCK)) {
					Block block = event.getClickedBlock();
					if (leftclicknochange.contains(block.getTypeId())) {
						logInteractNoChange(block, event.getPlayer().getName());
					} else if (leftclickstatechange.contains(block.getTypeId())) {
						logInteractWithChange(block, event.getPlayer().getName());
					}
				}
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerPlayerJoinListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void playerJoin(PlayerJoinEvent event) {
				Location loc = event.getPlayer().getLocation();
				// The payload is the player's IP address as text, taken from the connection's
				// socket address; the position is where the player stands on joining.
				token.logEvent(loc.getWorld().getName(), loc.getBlockX(),
						loc.getBlockY(), loc.getBlockZ(),
						(byte) 20, event.getPlayer().getName(),
						0, (byte) 0, event.getPlayer().getAddress()
								.getAddress().getHostAddress());
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerPlayerQuitListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void playerQuit(PlayerQuitEvent event) {
				Location loc = event.getPlayer().getLocation();
				token.logEvent(loc.getWorld().getName(), loc.getBlockX(),
						loc.getBlockY(), loc.getBlockZ(),
						(byte) 21, event.getPlayer().getName(),
						0, (byte) 0, "");
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerPlayerChatListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void playerChat(AsyncPlayerChatEvent event) {
				Location loc = event.getPlayer().getLocation();
				// The chat text is logged with colour codes removed by Util.stripColor.
				token.logEvent(loc.getWorld().getName(), loc.getBlockX(),
						loc.getBlockY(), loc.getBlockZ(),
						(byte) 22, event.getPlayer().getName(),
						0, (byte) 0,
						Util.stripColor(event.getMessage()));
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerPlayerCommandListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void playerCommand(PlayerCommandPreprocessEvent event) {
				Location loc = event.getPlayer().getLocation();
				// The whole command line as typed, leading slash included, is the payload.
				token.logEvent(loc.getWorld().getName(), loc.getBlockX(),
						loc.getBlockY(), loc.getBlockZ(),
						(byte) 23, event.getPlayer().getName(),
						0, (byte) 0, event.getMessage());
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerPlayerTeleportListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void playerTeleport(PlayerTeleportEvent event) {
				// Logged at the starting point under code 24; the destination goes into a 13-byte
				// payload.
				Location loc = event.getFrom();
				Location dest = event.getTo();
				byte[] bits = new byte[13];
				// Each destination coordinate is scaled by ten and cast to int, which truncates
				// toward zero: x = 12.37 gives 123 and y = -5.04 gives -50, so one decimal place
				// survives. The four bytes of each value are stored in getByte1 to getByte4 order:
				// bytes 0 to 3 hold x, 4 to 7 hold y, 8 to 11 hold z.
				IntUnion temp = new IntUnion((int) (dest.getX() * 10));
				bits[0] = temp.getByte1();
				bits[1] = temp.getByte2();
				bits[2] = temp.getByte3();
				bits[3] = temp.getByte4();
				temp = new IntUnion((int) (dest.getY() * 10));
				bits[4] = temp.getByte1();
				bits[5] = temp.getByte2();
				bits[6] = temp.getByte3();
				bits[7] = temp.getByte4();
				temp = new IntUnion((int) (dest.getZ() * 10));
				bits[8] = temp.getByte1();
				bits[9] = temp.getByte2();
				bits[10] = temp.getByte3();
				bits[11] = temp.getByte4();
				// The last byte is the database helper's one-byte code for the destination world,
				// so a teleport to another world keeps its target; the record's own world field is
				// the origin's.
				bits[12] = WatchFox.instance.db.helper.getWorldCode(dest.getWorld().getName());
				token.logEvent(loc.getWorld().getName(), loc.getBlockX(),
						loc.getBlockY(), loc.getBlockZ(),
						(byte) 24, event.getPlayer().getName(),
						0, (byte) 0, bits);
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerItemDropListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void itemDrop(PlayerDropItemEvent event) {
				Location loc = event.getPlayer().getLocation();
				ItemStack items = event.getItemDrop().getItemStack();
				IntUnion quantity = new IntUnion(items.getAmount());
				// Items below id 256 keep their data byte as the record's data, with the four
				// quantity bytes as payload. For higher ids the durability goes through IntUnion:
				// getByte4 becomes the data byte and getByte3 the fifth payload byte after the
				// quantity, while the durability's first two bytes are not kept.
				if (items.getTypeId() < 256) {
					token.logEvent(loc.getWorld().getName(),
							loc.getBlockX(), loc.getBlockY(),
							loc.getBlockZ(), (byte) 25,
							event.getPlayer().getName(),
							items.getTypeId(), items.getData().getData(),
							quantity.getBytes());
				} else {
					IntUnion damage = new IntUnion(items.getDurability());
					byte[] misc = new byte[5];
					misc[0] = quantity.getByte1();
					misc[1] = quantity.getByte2();
					misc[2] = quantity.getByte3();
					misc[3] = quantity.getByte4();
					misc[4] = damage.getByte3();
					token.logEvent(loc.getWorld().getName(),
							loc.getBlockX(), loc.getBlockY(),
							loc.getBlockZ(), (byte) 25,
							event.getPlayer().getName(),
							items.getTypeId(), damage.getByte4(),
							misc);
				}
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerItemPickupListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void itemPickup(PlayerPickupItemEvent event) {
				Location loc = event.getPlayer().getLocation();
				ItemStack items = event.getItem().getItemStack();
				IntUnion quantity = new IntUnion(items.getAmount());
				// Same encoding as the drop handler, under code 26.
				if (items.getTypeId() < 256) {
					token.logEvent(loc.getWorld().getName(),
							loc.getBlockX(), loc.getBlockY(),
							loc.getBlockZ(), (byte) 26,
							event.getPlayer().getName(),
							items.getTypeId(), items.getData().getData(),
							quantity.getBytes());
				} else {
					IntUnion damage = new IntUnion(items.getDurability());
					byte[] misc = new byte[5];
					misc[0] = quantity.getByte1();
					misc[1] = quantity.getByte2();
					misc[2] = quantity.getByte3();
					misc[3] = quantity.getByte4();
					misc[4] = damage.getByte3();
					token.logEvent(loc.getWorld().getName(),
							loc.getBlockX(), loc.getBlockY(),
							loc.getBlockZ(), (byte) 26,
							event.getPlayer().getName(),
							items.getTypeId(), damage.getByte4(),
							misc);
				}
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerPlayerKillListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void playerKill(EntityDeathEvent event) {
				Location loc = event.getEntity().getLocation();
				// Bukkit sets getKiller only when a player made the kill, so this logs kills of
				// any living entity by players, with the killer as the record's player and
				// getEntityName's text for the victim as the payload.
				if (event.getEntity().getKiller() != null) {
					token.logEvent(
							loc.getWorld().getName(),
							loc.getBlockX(),
							loc.getBlockY(),
							loc.getBlockZ(),
							(byte) 27,
							event.getEntity().getKiller().getName(),
							0,
							(byte) 0,
							getEntityName(event.getEntity()));
				}
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerPlayerSlainListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void playerSlain(EntityDeathEvent event) {
				Location loc = event.getEntity().getLocation();
				// Only player deaths are logged, under the victim's name. The payload names the
				// killing player if any, else the lower-cased damage cause ("fall" for FALL), or
				// "unknown" when no damage cause was recorded. With both death listeners
				// registered, a player killed by a player yields a code 27 and a code 28 record.
				if (event.getEntity() instanceof Player) {
					Player slain = (Player) event.getEntity();
					String killer;
					if (slain.getKiller() != null)
						killer = slain.getKiller().getName();
					else if (slain.getLastDamageCause() == null)
						killer = "unknown";
					else
						killer = slain.getLastDamageCause().getCause().toString()
								.toLowerCase();
					token.logEvent(loc.getWorld().getName(),
							loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
							(byte) 28, slain.getName(), 0, (byte) 0,
							killer);
				}
			}
		}, (Plugin) WatchFox.instance.core);
	}

	/**
	 * Stays null until registerContainerTransactionListener runs, which is why flush tests it.
	 */
	public stateTracker states = null;

	@Override
	public void registerContainerTransactionListener() {
		// This finish looks up the coordinates that start stored for the player and snapshots the
		// container found there now, so the contents at close are read from the world rather than
		// from the closing event.
		states = new stateTracker() {
			@Override
			public void finish(String player) {
				if (!data.containsKey(player))
					return;
				ContainerTransactionData ctd = data.get(player);
				Location loc = new Location(Bukkit.getWorld(ctd.world), ctd.x,
						ctd.y, ctd.z);
				// If the block at that spot is no longer an inventory holder, for example because
				// it was removed while open, the entry is dropped and nothing is logged.
				if (!(loc.getBlock().getState() instanceof InventoryHolder)) {
					data.remove(player);
					return;
				}
				finish(player,
						inv2inv(((InventoryHolder) loc.getBlock().getState())
								.getInventory()));
			}
		};
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void containerOpen(InventoryOpenEvent event) {
				InventoryHolder holder = event.getInventory().getHolder();
				// Only block-backed containers are tracked: a single holder block, seen as a
				// BlockState, or a DoubleChest; any other holder, such as a player's own
				// inventory, starts nothing.
				if (holder instanceof BlockState) {
					BlockState typedholder = (BlockState) holder;
					Location loc = typedholder.getLocation();
					// start receives the player name, world name, block position and a snapshot of
					// the contents at opening.
					states.start(event.getPlayer().getName(), loc.getWorld()
							.getName(), loc.getBlockX(), loc.getBlockY(),
							loc.getBlockZ(), inv2inv(holder.getInventory()));
				} else if (holder instanceof DoubleChest) {
					DoubleChest typedholder = (DoubleChest) holder;
					Location loc = typedholder.getLocation();
					states.start(event.getPlayer().getName(), loc.getWorld()
							.getName(), loc.getBlockX(), loc.getBlockY(),
							loc.getBlockZ(), inv2inv(holder.getInventory()));
				}
			}

			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void invClick(InventoryClickEvent event) {
				// A click only matters while the clicker has an entry; start is called again with
				// a snapshot taken at the click, and Bukkit raises the click event before the
				// click is applied.
				if (states.data.containsKey(event.getWhoClicked().getName())) {
					InventoryHolder holder = event.getInventory().getHolder();
					if (holder instanceof BlockState) {
						BlockState typedholder = (BlockState) holder;
						Location loc = typedholder.getLocation();
						states.start(event.getWhoClicked().getName(), loc
								.getWorld().getName(), loc.getBlockX(),
								loc.getBlockY(), loc.getBlockZ(),
								inv2inv(holder.getInventory()));
					} else if (holder instanceof DoubleChest) {
						DoubleChest typedholder = (DoubleChest) holder;
						Location loc = typedholder.getLocation();
						states.start(event.getWhoClicked().getName(), loc
								.getWorld().getName(), loc.getBlockX(),
								loc.getBlockY(), loc.getBlockZ(),
								inv2inv(holder.getInventory()));
					}
				}
			}

			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void containerClose(InventoryCloseEvent event) {
				// Closing hands over to the tracker's finish above, which returns at once for a
				// player with no entry.
				states.finish(event.getPlayer().getName());
			}
		}, (Plugin) WatchFox.instance.core);
	}

	/**
	 * Builds the tracker's snapshot: empty slots are skipped, block items (id below 256) use their
	 * data byte as the damage value and other items their durability, each stack is added with its
	 * amount, and enchantments are not copied, every item getting an empty enchant array.
	 */
	public static SimpleInventory inv2inv(Inventory inv) {
		SimpleInventory toreturn = new SimpleInventory();
		for (ItemStack stack : inv) {
			if (stack == null)
				continue;
			if (stack.getTypeId() < 256)
				toreturn.add(new EnchantedDamagedItem(stack.getTypeId(), stack
						.getData().getData(), new int[0]), stack.getAmount());
			else
				toreturn.add(new EnchantedDamagedItem(stack.getTypeId(), stack
						.getDurability(), new int[0]), stack.getAmount());
		}
		return toreturn;
	}

	/**
	 * Makes one stack of quantity items, which may be more than a slot holds; the enchants are
	 * applied as id and level pairs.
	 */
	public static ItemStack items2items(EnchantedDamagedItem item, int quantity) {
		// item.damage serves as the stack's damage whether it came from a block item's data byte
		// or a tool's durability, matching how inv2inv stored it.
		ItemStack stack = new ItemStack(item.id, quantity, item.damage);
		// Enchants are read two at a time, the id at the even index and its level after it;
		// addUnsafeEnchantment skips Bukkit's checks on level and item type.
		for (int i = 0; i < item.enchants.length; i += 2)
			stack.addUnsafeEnchantment(Enchantment.getById(item.enchants[i]),
					item.enchants[i + 1]);
		return stack;
	}

	@Override
	public void flush() {
		// Does nothing when the container listener was never registered.
		if (states != null)
			states.flush();
	}

	@Override
	public void registerPistonExtendListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void pistonExtend(BlockPistonExtendEvent event) {
				// Only the first block in front of the piston is logged here, not the whole moved
				// row that the push listener walks.
				Block pushed = event.getBlock().getRelative(event.getDirection());
				Location loc = pushed.getLocation();
				byte direction;
				// Direction bytes: UP 0, DOWN 1, EAST 2, SOUTH 3, WEST 4, NORTH 5, and -1 for any
				// other face; this one byte is the first record's whole payload.
				switch (event.getDirection()) {
				case NORTH:
					direction = 5;
					break;
				case EAST:
					direction = 2;
					break;
				case SOUTH:
					direction = 3;
					break;
				case WEST:
					direction = 4;
					break;
				case UP:
					direction = 0;
					break;
				case DOWN:
					direction = 1;
					break;
				default:
					direction = -1;
				}
				token.logEvent(loc.getWorld().getName(), loc.getBlockX(),
						loc.getBlockY(), loc.getBlockZ(),
						(byte) 40, "environment",
						pushed.getTypeId(), pushed.getData(),
						new byte[] { direction });
				// A second code 40 record for the piston block itself, with an empty payload; it
				// takes its world name from loc, the block just in front, which lies in the
				// piston's world.
				token.logEvent(loc.getWorld().getName(), event.getBlock().getX(),
						event.getBlock().getY(), event.getBlock().getZ(),
						(byte) 40, "environment", event.getBlock().getTypeId(),
						event.getBlock().getData(), "");
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	public void registerPistonRetractListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			// Starts true, so the first retract flips it to false and is logged, the second is
			// skipped, and so on: retracts 1, 3 and 5 are logged.
			boolean doubleTap = true;

			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void pistonRetract(BlockPistonRetractEvent event) {
				doubleTap = !doubleTap;
				if (doubleTap)
					return;
				Location loc = event.getBlock().getLocation();
				token.logEvent(loc.getWorld().getName(), loc.getBlockX(),
						loc.getBlockY(), loc.getBlockZ(), (byte) 41,
						"environment", event.getBlock().getTypeId(), event.getBlock().getData(), "");
			}
		}, (Plugin) WatchFox.instance.core);
	}

	/**
	 * Records every spot a piston move changes as a code 42 record; unlike the place and form
	 * records, the id and data are the content before the move and the payload holds what the spot
	 * becomes.
	 */
	@Override
	protected void registerBlockPushListener() {
		Bukkit.getPluginManager().registerEvents(new Listener() {
			boolean doubleTap = true; // as the retract listener: only every second retract is logged

			/** Logs the block at spot, before the push, and the block it becomes */
			void push(Block spot, int type, byte metadata) {
				token.logEvent(spot.getWorld().getName(), spot.getX(), spot.getY(), spot.getZ(), (byte) 42,
						"environment", spot.getTypeId(), spot.getData(), APIUtil.convertSimpleBlockToByteArray(type, metadata));
			}

			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void pistonExtend(BlockPistonExtendEvent event) {
				Block piston = event.getBlock();
				// each pushed block moves one on, from the far end back, and the head takes the first spot
				for (int k = event.getLength(); k >= 1; k--) {
					Block from = piston.getRelative(event.getDirection(), k);
					push(from.getRelative(event.getDirection()), from.getTypeId(), from.getData());
				}
				// The head takes id 34 with the piston's low three data bits plus 8 when sticky:
				// piston data 3 gives 3 | 8 = 11 for a sticky piston and 3 for a plain one.
				push(piston.getRelative(event.getDirection()), 34, (byte) (piston.getData() & 7 | (event.isSticky() ? 8 : 0)));
			}

			@EventHandler(priority = EventPriority.MONITOR,
					ignoreCancelled = true)
			public void pistonRetract(BlockPistonRetractEvent event) {
				// This listener keeps its own flag, so its pairing of retracts is counted apart
				// from the retract listener's.
				doubleTap = !doubleTap;
				if (doubleTap)
					return;
				// head is the spot in front of the piston and pulled the one beyond it. A sticky
				// piston with a block there that is neither air (id 0) nor liquid records head
				// taking that block and pulled becoming air; otherwise head just becomes air.
				Block head = event.getBlock().getRelative(event.getDirection());
				Block pulled = head.getRelative(event.getDirection());
				if (event.isSticky() && pulled.getTypeId() != 0 && !pulled.isLiquid()) {
					push(head, pulled.getTypeId(), pulled.getData());
					push(pulled, 0, (byte) 0);
				} else
					push(head, 0, (byte) 0);
			}
		}, (Plugin) WatchFox.instance.core);
	}

	@Override
	protected Thread getRollbackSignChanger(SimpleEvent se) {
		return new SignChanger(se) {
			@Override
			public void run() {
				// The sign changers do nothing unless the block at the logged spot is still one of
				// the two ids logSignChangeIfSign treats as signs, 63 and 68.
				Block block = new Location(Bukkit.getWorld(se.world), se.x,
						se.y, se.z).getBlock();
				if (block.getTypeId() == 63 || block.getTypeId() == 68) {
					Sign sign = (Sign) block.getState();
					// The limit of -1 keeps trailing empty fields, so a payload whose last lines
					// are empty still yields all nine fields. Rollback writes fields 0 to 3, the
					// old text; for a record from the sign change listener these are empty, so
					// rolling it back clears the sign.
					String[] text = Util.NULL_PATTERN.split(se.getMiscAsString(), -1);
					for (int i = 0; i < 4; i++) {
						sign.setLine(i, text[i]);
					}
					sign.update();
				}
			}
		};
	}

	@Override
	protected Thread getReplaySignChanger(SimpleEvent se) {
		return new SignChanger(se) {
			@Override
			public void run() {
				Block block = new Location(Bukkit.getWorld(se.world), se.x,
						se.y, se.z).getBlock();
				if (block.getTypeId() == 63 || block.getTypeId() == 68) {
					Sign sign = (Sign) block.getState();
					String[] text = Util.NULL_PATTERN.split(se.getMiscAsString(), -1);
					// Replay writes fields 4 to 7, the new text; for a record from
					// logSignChangeIfSign these are empty, so replaying it clears the sign.
					int j = 4;
					for (int i = 0; i < 4; i++, j++) {
						sign.setLine(i, text[j]);
					}
					sign.update();
				}
			}
		};
	}

	/**
	 * A task that rewrites the text of the sign an event was logged at.
	 */
	static abstract class SignChanger extends Thread {
		/**
		 * The logged event; its world and x, y, z pick the sign and its payload holds the text.
		 */
		final SimpleEvent se;

		SignChanger(SimpleEvent se) {
			this.se = se;
		}
	}

	@Override
	protected Runnable getRollbackContainerTransaction(final SimpleEvent se,
			final String player) {
		// The returned task reads the world and the session inventory only when it runs, via
		// changeContainer with replay false.
		return new Runnable() {
			@Override
			public void run() {
				changeContainer(se, player, false);
			}
		};
	}

	@Override
	protected Runnable getReplayContainerTransaction(final SimpleEvent se,
			final String player) {
		return new Runnable() {
			@Override
			public void run() {
				changeContainer(se, player, true);
			}
		};
	}

	/**
	 * Undoes (or, for a replay, redoes) a logged container transaction on the container now at
	 * its place. What cannot be moved goes into the player's session inventory: a negative count
	 * is still owed to a container, a positive count still to be taken out of one.
	 */
	static void changeContainer(SimpleEvent se, String player, boolean replay) {
		// With no session inventory for this player the whole change is skipped and the container
		// is left as it is.
		SimpleInventory chestcrap = WatchFox.instance.uimanager
				.getChestCrapInventory(player);
		if (chestcrap == null)
			return;
		// The logged amount is rebuilt from the first four payload bytes; a positive amount counts
		// items put in, as the line below assumes.
		int quantity = new IntUnion(se.miscdata[0], se.miscdata[1],
				se.miscdata[2], se.miscdata[3]).getInt();
		EnchantedDamagedItem item = containerItem(se);
		// the change to make now: a rollback takes out what was put in
		int change = replay ? quantity : -quantity;
		BlockState state = Bukkit.getWorld(se.world)
				.getBlockAt(se.x, se.y, se.z).getState();
		// With no container at the spot the whole change goes to the session inventory, negated
		// into the same sign rule: rolling back +5 adds +5.
		if (!(state instanceof InventoryHolder)) {
			chestcrap.add(item, -change);
			return;
		}
		Inventory inv = ((InventoryHolder) state).getInventory();
		// A change of zero touches nothing.
		if (change > 0) {
			// addItem and removeItem return what they could not handle, keyed by the index of the
			// argument stack; only the amounts are used.
			HashMap<Integer, ItemStack> resid = inv.addItem(items2items(item,
					change));
			for (ItemStack left : resid.values())
				chestcrap.add(item, -left.getAmount());
		} else if (change < 0) {
			HashMap<Integer, ItemStack> resid = inv.removeItem(items2items(
					item, -change));
			for (ItemStack left : resid.values())
				chestcrap.add(item, left.getAmount());
		}
	}

	@Override
	protected Runnable getRollbackSpawnerChanger(final SimpleEvent se) {
		return new Runnable() {
			@Override
			public void run() {
				Block block = Bukkit.getWorld(se.world).getBlockAt(se.x, se.y,
						se.z);
				// Acts only if the block is still id 52, the id spawnerData reads as a
				// CreatureSpawner; the two payload bytes, in the order spawnerData wrote them, are
				// read back as IntUnion's second short and turned into an EntityType.
				if (block.getTypeId() == 52) {
					CreatureSpawner spawner = (CreatureSpawner) block.getState();
					spawner.setSpawnedType(EntityType.fromId(new IntUnion(
							(byte) 0, (byte) 0, se.miscdata[0], se.miscdata[1])
							.getShort2()));
					spawner.update();
				}
			}
		};
	}

	@Override
	protected Runnable getBlockUpdater(final String world, final int x,
			final int y, final int z, final int blockid, final byte metadata) {
		return new Runnable() {
			@Override
			public void run() {
				// placed without physics before; placing it again with physics lets the
				// neighbours and redstone react
				Block block = Bukkit.getWorld(world).getBlockAt(x, y, z);
				// The clear also skips physics, so only the final set, from air to the target
				// block, makes the neighbours react.
				block.setTypeIdAndData(0, (byte) 0, false);
				block.setTypeIdAndData(blockid, metadata, true);
			}
		};
	}

	/**
	 * Records neighbours of block under the caller's code and player: the block above if its id is
	 * in topbreakers, each horizontal neighbour if its id is in sidebreakers and its data has the
	 * value listed for that side, then id 49 and 90 cases through logPortalBreaks. Every test
	 * reads the world as it stands when called.
	 */
	void logOtherBreaks(Block block, String player, byte code) {
		if (topbreakers.contains(block.getRelative(BlockFace.UP)
				.getTypeId())) {
			Block temp = block.getRelative(BlockFace.UP);
			// Top cases: ids 50, 75 and 76 only with data exactly 5; 63 starts the sign search in
			// logSignBreaks; 64 and 71 log this block and the one above it; 69 when its low three
			// bits are 5 or 6 (data 13 gives 13 & 7 = 5, logged); 81 and 83 log the whole column
			// of that id upward; any other topbreakers id is logged as it is.
			switch (temp.getTypeId()) {
			case 50:
			case 75:
			case 76:
				if (temp.getData() == 5)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 63:
				logSignBreaks(temp, player, code);
				break;
			case 64:
			case 71:
				Block upper = temp.getRelative(BlockFace.UP);
				token.logEvent(temp.getWorld().getName(), temp.getX(),
						temp.getY(), temp.getZ(), code, player,
						temp.getTypeId(), temp.getData(), "");
				token.logEvent(upper.getWorld().getName(), upper.getX(),
						upper.getY(), upper.getZ(), code, player,
						upper.getTypeId(), upper.getData(), "");
				break;
			case 69:
				byte data = (byte) (temp.getData() & 0x07);
				if (data == 5 || data == 6)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 81:
				Block looptemp = temp;
				// Walks up while the id stays the same, logging each block; the first block of
				// another id ends the walk.
				while (looptemp.getTypeId() == 81) {
					token.logEvent(looptemp.getWorld().getName(),
							looptemp.getX(), looptemp.getY(), looptemp.getZ(),
							code, player, 81, looptemp.getData(), "");
					looptemp = looptemp.getRelative(BlockFace.UP);
				}
				break;
			case 83:
				looptemp = temp;
				while (looptemp.getTypeId() == 83) {
					token.logEvent(looptemp.getWorld().getName(),
							looptemp.getX(), looptemp.getY(), looptemp.getZ(),
							code, player, 83, looptemp.getData(), "");
					looptemp = looptemp.getRelative(BlockFace.UP);
				}
				break;
			default:
				token.logEvent(temp.getWorld().getName(), temp.getX(),
						temp.getY(), temp.getZ(), code, player,
						temp.getTypeId(), temp.getData(), "");
				break;
			}
		}
		if (sidebreakers.contains(block.getRelative(BlockFace.EAST)
				.getTypeId())) {
			Block temp = block.getRelative(BlockFace.EAST);
			// East cases, each logged only when the neighbour's data, or the masked bits, equals
			// one value: 27, 28, 66 with low three bits 5; 50, 75, 76 with 4; 65 with 2; 68 with
			// 2, passed on to logSignBreaks; 69, 77 with low three bits 4; 96 with low two bits 0;
			// 131 with low two bits 2. The other sides use their own values for the same ids.
			switch (temp.getTypeId()) {
			case 26:
				// A 26 neighbour counts only when the broken block is also 26: with bit 8 of the
				// broken block's data clear the neighbour must have data 10, with it set data 0.
				// Broken data 2 (bit clear) beside east data 10 is logged.
				if (block.getTypeId() != 26)
					break;
				if ((byte) (block.getData() & 0x08) == 0) {
					if (temp.getData() == 10)
						token.logEvent(temp.getWorld().getName(), temp.getX(),
								temp.getY(), temp.getZ(), code, player,
								temp.getTypeId(), temp.getData(), "");
				} else {
					if (temp.getData() == 0)
						token.logEvent(temp.getWorld().getName(), temp.getX(),
								temp.getY(), temp.getZ(), code, player,
								temp.getTypeId(), temp.getData(), "");
				}
				break;
			case 27:
			case 28:
			case 66:
				if ((byte) (temp.getData() & 0x07) == 5)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 50:
			case 75:
			case 76:
				if (temp.getData() == 4)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 65:
				if (temp.getData() == 2)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 68:
				if (temp.getData() == 2)
					logSignBreaks(temp, player, code);
				break;
			case 69:
			case 77:
				if ((byte) (temp.getData() & 0x07) == 4)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 96:
				if ((byte) (temp.getData() & 0x03) == 0)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 106:
				// A 106 neighbour with data 1, this side's value, is logged only when no 106 sits
				// above it; the column below it is then followed by logVineBreaks with the same
				// face value, paired with the column under the broken block.
				if ((temp.getData() == 1)
						&& (temp.getRelative(BlockFace.UP).getTypeId() != 106)) {
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
					logVineBreaks(block.getRelative(BlockFace.DOWN),
							temp.getRelative(BlockFace.DOWN), (byte) 0x01,
							player, code);
				}
				break;
			case 131:
				if ((byte) (temp.getData() & 0x03) == 2)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			}
		}
		if (sidebreakers.contains(block.getRelative(BlockFace.SOUTH)
				.getTypeId())) {
			Block temp = block.getRelative(BlockFace.SOUTH);
			// South values: 27, 28, 66 low three bits 3; 50, 75, 76 data 1; 65 and 68 data 5; 69,
			// 77 low three bits 1; 96 and 131 low two bits 3; 106 data 2; 26 data 11 or 1.
			switch (temp.getTypeId()) {
			case 26:
				if (block.getTypeId() != 26)
					break;
				if ((byte) (block.getData() & 0x08) == 0) {
					if (temp.getData() == 11)
						token.logEvent(temp.getWorld().getName(), temp.getX(),
								temp.getY(), temp.getZ(), code, player,
								temp.getTypeId(), temp.getData(), "");
				} else {
					if (temp.getData() == 1)
						token.logEvent(temp.getWorld().getName(), temp.getX(),
								temp.getY(), temp.getZ(), code, player,
								temp.getTypeId(), temp.getData(), "");
				}
				break;
			case 27:
			case 28:
			case 66:
				if ((byte) (temp.getData() & 0x07) == 3)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 50:
			case 75:
			case 76:
				if (temp.getData() == 1)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 65:
				if (temp.getData() == 5)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 68:
				if (temp.getData() == 5)
					logSignBreaks(temp, player, code);
				break;
			case 69:
			case 77:
				if ((byte) (temp.getData() & 0x07) == 1)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 96:
				if ((byte) (temp.getData() & 0x03) == 3)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 106:
				if ((temp.getData() == 2)
						&& (temp.getRelative(BlockFace.UP).getTypeId() != 106)) {
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
					logVineBreaks(block.getRelative(BlockFace.DOWN),
							temp.getRelative(BlockFace.DOWN), (byte) 0x02, player,
							code);
				}
				break;
			case 131:
				if ((byte) (temp.getData() & 0x03) == 3)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			}
		}
		if (sidebreakers.contains(block.getRelative(BlockFace.WEST)
				.getTypeId())) {
			Block temp = block.getRelative(BlockFace.WEST);
			// West values: 27, 28, 66 low three bits 4; 50, 75, 76 data 3; 65 and 68 data 3; 69,
			// 77 low three bits 3; 96 low two bits 1; 131 low two bits 0; 106 data 4; 26 data 2 or
			// 8 as the bit test picks.
			switch (temp.getTypeId()) {
			case 26:
				if (block.getTypeId() != 26)
					break;
				if ((byte) (temp.getData() & 0x08) == 0) {
					if (temp.getData() == 2)
						token.logEvent(temp.getWorld().getName(), temp.getX(),
								temp.getY(), temp.getZ(), code, player,
								temp.getTypeId(), temp.getData(), "");
				} else {
					if (temp.getData() == 8)
						token.logEvent(temp.getWorld().getName(), temp.getX(),
								temp.getY(), temp.getZ(), code, player,
								temp.getTypeId(), temp.getData(), "");
				}
				break;
			case 27:
			case 28:
			case 66:
				if ((byte) (temp.getData() & 0x07) == 4)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 50:
			case 75:
			case 76:
				if (temp.getData() == 3)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 65:
				if (temp.getData() == 3)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 68:
				if (temp.getData() == 3)
					logSignBreaks(temp, player, code);
				break;
			case 69:
			case 77:
				if ((byte) (temp.getData() & 0x07) == 3)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 96:
				if ((byte) (temp.getData() & 0x03) == 1)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 106:
				if ((temp.getData() == 4)
						&& (temp.getRelative(BlockFace.UP).getTypeId() != 106)) {
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
					logVineBreaks(block.getRelative(BlockFace.DOWN),
							temp.getRelative(BlockFace.DOWN), (byte) 0x04, player,
							code);
				}
				break;
			case 131:
				if ((byte) (temp.getData() & 0x03) == 0)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			}
		}
		if (sidebreakers.contains(block.getRelative(BlockFace.NORTH)
				.getTypeId())) {
			Block temp = block.getRelative(BlockFace.NORTH);
			// North values: 27, 28, 66 low three bits 2; 50, 75, 76 data 2; 65 and 68 data 4; 69,
			// 77 low three bits 2; 96 low two bits 2; 131 low two bits 1; 106 data 8; 26 data 9 or
			// 3.
			switch (temp.getTypeId()) {
			case 26:
				if (block.getTypeId() != 26)
					break;
				if ((byte) (block.getData() & 0x08) == 0) {
					if (temp.getData() == 9)
						token.logEvent(temp.getWorld().getName(), temp.getX(),
								temp.getY(), temp.getZ(), code, player,
								temp.getTypeId(), temp.getData(), "");
				} else {
					if (temp.getData() == 3)
						token.logEvent(temp.getWorld().getName(), temp.getX(),
								temp.getY(), temp.getZ(), code, player,
								temp.getTypeId(), temp.getData(), "");
				}
				break;
			case 27:
			case 28:
			case 66:
				if ((byte) (temp.getData() & 0x07) == 2)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 50:
			case 75:
			case 76:
				if (temp.getData() == 2)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 65:
				if (temp.getData() == 4)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 68:
				if (temp.getData() == 4)
					logSignBreaks(temp, player, code);
				break;
			case 69:
			case 77:
				if ((byte) (temp.getData() & 0x07) == 2)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 96:
				if ((byte) (temp.getData() & 0x03) == 2)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			case 106:
				if ((temp.getData() == 8)
						&& (temp.getRelative(BlockFace.UP).getTypeId() != 106)) {
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
					logVineBreaks(block.getRelative(BlockFace.DOWN),
							temp.getRelative(BlockFace.DOWN), (byte) 0x08, player,
							code);
				}
				break;
			case 131:
				if ((byte) (temp.getData() & 0x03) == 1)
					token.logEvent(temp.getWorld().getName(), temp.getX(),
							temp.getY(), temp.getZ(), code, player,
							temp.getTypeId(), temp.getData(), "");
				break;
			}
		}
		// Runs on every call, whatever the neighbours held; it tests block itself for ids 49 and
		// 90.
		logPortalBreaks(block, player, code);
	}

	/**
	 * Breadth-first search from a sign: from each queued block it adds a 63 directly above and a
	 * 68 on each horizontal side whose data is that side's value (east 2, west 3, north 4, south
	 * 5), each coordinate at most once through antiloop. Every dequeued block, the start included,
	 * is logged, and with flag 12 its text as well.
	 */
	private void logSignBreaks(Block block, String player, byte code) {
		HashSet<BasicCoord> antiloop = new HashSet<BasicCoord>();
		LinkedList<Block> queue = new LinkedList<Block>();
		antiloop.add(new BasicCoord(block.getX(), block.getY(), block.getZ()));
		queue.add(block);
		while (!queue.isEmpty()) {
			// Neighbours are read from the head with peek before poll removes it, so each block is
			// logged only after the signs next to it are queued.
			Block temp = queue.peek().getRelative(BlockFace.UP);
			if (temp.getTypeId() == 63) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.peek().getRelative(BlockFace.EAST);
			if (temp.getTypeId() == 68 && temp.getData() == 2) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.peek().getRelative(BlockFace.WEST);
			if (temp.getTypeId() == 68 && temp.getData() == 3) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.peek().getRelative(BlockFace.NORTH);
			if (temp.getTypeId() == 68 && temp.getData() == 4) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.peek().getRelative(BlockFace.SOUTH);
			if (temp.getTypeId() == 68 && temp.getData() == 5) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.poll();
			token.logEvent(temp.getWorld().getName(), temp.getX(),
					temp.getY(), temp.getZ(), code,
					player, temp.getTypeId(), temp.getData(), "");
			if (logging[12])
				logSignChangeIfSign(temp, player);
		}
	}

	/**
	 * Steps down two columns together, the one under the broken block and the vine column beside
	 * it, logging each vine of id 106 whose data equals face, until the vine column changes or the
	 * other column reaches an id in solidblocks. With face 0x01, a vine of data 5 stops the walk
	 * at once, since the test is equality, not a bit test.
	 */
	private void logVineBreaks(Block block, Block vine, byte face,
			String player, byte code) {
		while ((vine.getTypeId() == 106) && (vine.getData() == face)
				&& !solidblocks.contains(block.getTypeId())) {
			token.logEvent(vine.getWorld().getName(), vine.getX(),
					vine.getY(), vine.getZ(), code, player, 106, face,
					"");
			block = block.getRelative(BlockFace.DOWN);
			vine = vine.getRelative(BlockFace.DOWN);
		}
	}

	/**
	 * Two ways in: a broken id 49 block looks in all six directions for two id 90 blocks in a row
	 * and floods from the first of them, logging it too; a broken id 90 block floods from itself
	 * and leaves itself out, since the caller has logged it.
	 */
	private void logPortalBreaks(Block block, String player, byte code) {
		if (block.getTypeId() == 49) {
			if ((block.getRelative(BlockFace.UP).getTypeId() == 90)
					&& (block.getRelative(BlockFace.UP, 2).getTypeId() == 90))
				recursivePortalBreaks(block.getRelative(BlockFace.UP), player,
						code, false);
			if ((block.getRelative(BlockFace.DOWN).getTypeId() == 90)
					&& (block.getRelative(BlockFace.DOWN, 2).getTypeId() == 90))
				recursivePortalBreaks(block.getRelative(BlockFace.DOWN),
						player, code, false);
			if ((block.getRelative(BlockFace.EAST).getTypeId() == 90)
					&& (block.getRelative(BlockFace.EAST, 2).getTypeId() == 90))
				recursivePortalBreaks(block.getRelative(BlockFace.EAST),
						player, code, false);
			if ((block.getRelative(BlockFace.SOUTH).getTypeId() == 90)
					&& (block.getRelative(BlockFace.SOUTH, 2).getTypeId() == 90))
				recursivePortalBreaks(block.getRelative(BlockFace.SOUTH),
						player, code, false);
			if ((block.getRelative(BlockFace.WEST).getTypeId() == 90)
					&& (block.getRelative(BlockFace.WEST, 2).getTypeId() == 90))
				recursivePortalBreaks(block.getRelative(BlockFace.WEST),
						player, code, false);
			if ((block.getRelative(BlockFace.NORTH).getTypeId() == 90)
					&& (block.getRelative(BlockFace.NORTH, 2).getTypeId() == 90))
				recursivePortalBreaks(block.getRelative(BlockFace.NORTH),
						player, code, false);
		} else if (block.getTypeId() == 90) {
			recursivePortalBreaks(block, player, code, true);
		}
	}

	/**
	 * Flood fill over face-adjacent id 90 blocks in all six directions, with antiloop keeping each
	 * coordinate queued once. exclude only skips the start: its coordinate is in antiloop before
	 * the loop, so the start object is the only one ever dequeued for it, and the reference test
	 * catches exactly that one.
	 */
	private void recursivePortalBreaks(Block block, String player, byte code,
			boolean exclude) {
		HashSet<BasicCoord> antiloop = new HashSet<BasicCoord>();
		LinkedList<Block> queue = new LinkedList<Block>();
		antiloop.add(new BasicCoord(block.getX(), block.getY(), block.getZ()));
		queue.add(block);
		while (!queue.isEmpty()) {
			Block temp = queue.peek().getRelative(BlockFace.UP);
			if (temp.getTypeId() == 90) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.peek().getRelative(BlockFace.DOWN);
			if (temp.getTypeId() == 90) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.peek().getRelative(BlockFace.EAST);
			if (temp.getTypeId() == 90) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.peek().getRelative(BlockFace.SOUTH);
			if (temp.getTypeId() == 90) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.peek().getRelative(BlockFace.WEST);
			if (temp.getTypeId() == 90) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.peek().getRelative(BlockFace.NORTH);
			if (temp.getTypeId() == 90) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.poll();
			if ((temp != block) || !exclude)
				token.logEvent(temp.getWorld().getName(), temp.getX(),
						temp.getY(), temp.getZ(), code,
						player, temp.getTypeId(), temp.getData(),
						"");
		}
	}

	/**
	 * Handles the other parts of multi-block placements under the caller's player and code: for id
	 * 26 with data 0 to 3 the partner half at once, for 64 and 71 the block above on the next
	 * tick, for 90 a flood on the next tick, and otherwise, with flag 0, the id 111 check above.
	 */
	void logOtherPlaces(final Block block, final String player, final byte code) {
		if (block.getTypeId() == 26) {
			Block temp;
			// The data picks the partner's side, and the partner is logged with bit 8 added: data
			// 2 logs the east neighbour as id 26 with data 2 | 8 = 10. Data above 3 logs nothing.
			// The payload is five zero bytes.
			switch (block.getData()) {
			case 0:
				temp = block.getRelative(BlockFace.WEST);
				break;
			case 1:
				temp = block.getRelative(BlockFace.NORTH);
				break;
			case 2:
				temp = block.getRelative(BlockFace.EAST);
				break;
			case 3:
				temp = block.getRelative(BlockFace.SOUTH);
				break;
			default:
				return;
			}
			token.logEvent(temp.getWorld().getName(), temp.getX(),
					temp.getY(), temp.getZ(), code,
					player, 26, (byte) (block.getData() | 0x08),
					new byte[5]);
		} else if (block.getTypeId() == 64 || block.getTypeId() == 71) {
			// scheduleSyncDelayedTask with no delay runs on the next server tick, after the
			// current event has finished, so the block above is read once the place is complete.
			Bukkit.getScheduler().scheduleSyncDelayedTask(
					(Plugin) WatchFox.instance.core, new Runnable() {
						@Override
						public void run() {
							doorFetcher(block.getRelative(BlockFace.UP), player,
									code);
						}
					});
		} else if (block.getTypeId() == 90) {
			Bukkit.getScheduler().scheduleSyncDelayedTask(
					(Plugin) WatchFox.instance.core, new Runnable() {
						@Override
						public void run() {
							recursivePortalPlaces(block, player, code);
						}
					});
		} else if (logging[0]) {
			Block temp = block.getRelative(BlockFace.UP);
			if (temp.getTypeId() == 111) {
				token.logEvent(temp.getWorld().getName(),
						temp.getX(), temp.getY(), temp.getZ(),
						(byte) 0, player, 111,
						temp.getData(), "");
			}
		}
	}

	/**
	 * Logs block as the world holds it when called, with a five-byte zero payload; logOtherPlaces
	 * calls it a tick after the place.
	 */
	void doorFetcher(Block block, String player, byte code) {
		token.logEvent(block.getWorld().getName(), block.getX(),
				block.getY(), block.getZ(), code,
				player, block.getTypeId(), block.getData(),
				new byte[5]);
	}

	/**
	 * The same six-direction flood as recursivePortalBreaks, but the start, the block the caller
	 * has already recorded, is always left out, and each record gets the five-byte zero payload
	 * the other place records use.
	 */
	void recursivePortalPlaces(Block block, String player, byte code) {
		HashSet<BasicCoord> antiloop = new HashSet<BasicCoord>();
		LinkedList<Block> queue = new LinkedList<Block>();
		antiloop.add(new BasicCoord(block.getX(), block.getY(), block.getZ()));
		queue.add(block);
		while (!queue.isEmpty()) {
			Block temp = queue.peek().getRelative(BlockFace.UP);
			if (temp.getTypeId() == 90) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.peek().getRelative(BlockFace.DOWN);
			if (temp.getTypeId() == 90) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.peek().getRelative(BlockFace.EAST);
			if (temp.getTypeId() == 90) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.peek().getRelative(BlockFace.SOUTH);
			if (temp.getTypeId() == 90) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.peek().getRelative(BlockFace.WEST);
			if (temp.getTypeId() == 90) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.peek().getRelative(BlockFace.NORTH);
			if (temp.getTypeId() == 90) {
				if (antiloop.add(new BasicCoord(temp.getX(), temp.getY(),
						temp.getZ())))
					queue.add(temp);
			}
			temp = queue.poll();
			if (temp != block)
				token.logEvent(temp.getWorld().getName(),
						temp.getX(), temp.getY(), temp.getZ(), code,
						player, temp.getTypeId(), temp.getData(),
						new byte[5]);
		}
	}

	/**
	 * Reads the text through the block's Sign state, so it must run while the sign still exists.
	 * The old lines fill fields 0 to 3 and the five trailing '\0' leave fields 4 to 8 empty, the
	 * same nine-field layout signChange writes with old and new swapped.
	 */
	void logSignChangeIfSign(Block block, String player) {
		if (block.getTypeId() == 63 || block.getTypeId() == 68) {
			String[] lines = ((Sign) block.getState()).getLines();
			token.logEvent(block.getWorld().getName(), block.getX(),
					block.getY(), block.getZ(), (byte) 12,
					player, 0, (byte) 0, new StringBuilder(String.valueOf(lines[0]))
							.append('\0').append(lines[1]).append('\0')
							.append(lines[2]).append('\0').append(lines[3])
							.append("\0\0\0\0\0").toString());
		}
	}

	/**
	 * Code 13 with an empty payload for a block clicked without changing it. Id 54 also logs the
	 * first id 54 neighbour found, checking east, south, west, north in that order; id 26 logs the
	 * block on the side its data gives, where data 0 and 10 point west, 1 and 11 north, 2 and 8
	 * east, 3 and 9 south.
	 */
	void logInteractNoChange(Block block, String player) {
		token.logEvent(block.getWorld().getName(), block.getX(),
				block.getY(), block.getZ(), (byte) 13, player,
				block.getTypeId(), block.getData(), "");
		if (block.getTypeId() == 54) {
			Block other;
			if (block.getRelative(BlockFace.EAST).getTypeId() == 54)
				other = block.getRelative(BlockFace.EAST);
			else if (block.getRelative(BlockFace.SOUTH).getTypeId() == 54)
				other = block.getRelative(BlockFace.SOUTH);
			else if (block.getRelative(BlockFace.WEST).getTypeId() == 54)
				other = block.getRelative(BlockFace.WEST);
			else if (block.getRelative(BlockFace.NORTH).getTypeId() == 54)
				other = block.getRelative(BlockFace.NORTH);
			else
				return;
			token.logEvent(other.getWorld().getName(), other.getX(),
					other.getY(), other.getZ(), (byte) 13, player,
					other.getTypeId(), other.getData(), "");
		} else if (block.getTypeId() == 26) {
			Block other;
			switch (block.getData()) {
			case 0:
			case 10:
				other = block.getRelative(BlockFace.WEST);
				break;
			case 1:
			case 11:
				other = block.getRelative(BlockFace.NORTH);
				break;
			case 2:
			case 8:
				other = block.getRelative(BlockFace.EAST);
				break;
			case 3:
			case 9:
				other = block.getRelative(BlockFace.SOUTH);
				break;
			default:
				return;
			}
			token.logEvent(other.getWorld().getName(), other.getX(),
					other.getY(), other.getZ(), (byte) 13, player,
					other.getTypeId(), other.getData(), "");
		}
	}

	/**
	 * The old id and data are encoded now, before the interaction takes effect, and the code 13
	 * record is written one tick later with the new id and data as the result and the old encoding
	 * as the payload. For id 64 the other half is handled the same way: above when bit 8 is clear,
	 * below when set, so data 9 uses the block below.
	 */
	void logInteractWithChange(Block block, String player) {
		final byte[] oldstatus = APIUtil.convertSimpleBlockToByteArray(
						block.getTypeId(), block.getData());
		if (block.getTypeId() == 64) {
			final Block other;
			if ((byte) (block.getData() & 0x08) == 0)
				other = block.getRelative(BlockFace.UP);
			else
				other = block.getRelative(BlockFace.DOWN);
			final byte[] otheroldstatus = APIUtil.convertSimpleBlockToByteArray(
							other.getTypeId(), other.getData());
			Bukkit.getScheduler().scheduleSyncDelayedTask(
					(Plugin) WatchFox.instance.core, new Runnable() {
						@Override
						public void run() {
							token.logEvent(block.getWorld().getName(),
									block.getX(), block.getY(), block.getZ(),
									(byte) 13, player, block.getTypeId(),
									block.getData(), oldstatus);
							token.logEvent(other.getWorld().getName(),
									other.getX(), other.getY(), other.getZ(),
									(byte) 13, player,
									other.getTypeId(), other.getData(),
									otheroldstatus);
						}
					}, 1L);
		} else {
			Bukkit.getScheduler().scheduleSyncDelayedTask(
					(Plugin) WatchFox.instance.core, new Runnable() {
						@Override
						public void run() {
							token.logEvent(block.getWorld().getName(),
									block.getX(), block.getY(), block.getZ(),
									(byte) 13, player, block.getTypeId(),
									block.getData(), oldstatus);
						}
					}, 1L);
		}
	}

	/**
	 * A spawner's creature type id as two bytes, high first, as the break, burn, explode and fade
	 * translators read it; no bytes for any other block.
	 */
	static byte[] spawnerData(Block block) {
		if (block.getTypeId() != 52)
			return new byte[0];
		// Only byte3 and byte4 of the entity type id are kept; getRollbackSpawnerChanger reads
		// them back in that order.
		IntUnion type = new IntUnion(((CreatureSpawner) block.getState())
				.getSpawnedType().getTypeId());
		return new byte[] { type.getByte3(), type.getByte4() };
	}

	/**
	 * Order matters where Bukkit types nest: CaveSpider, MagmaCube and PigZombie are tested before
	 * Spider, Slime and Zombie, which they extend, and MushroomCow is kept out of the Cow branch
	 * explicitly; any type not listed becomes "an unknown mob".
	 */
	static String getEntityName(LivingEntity entity) {
		if (entity instanceof Player)
			return ((Player) entity).getName();
		else if (entity instanceof Blaze)
			return "a blaze";
		else if (entity instanceof CaveSpider)
			return "a cave spider";
		else if (entity instanceof Chicken)
			return "a chicken";
		else if (entity instanceof Cow && !(entity instanceof MushroomCow))
			return "a cow";
		else if (entity instanceof Creeper)
			return "a creeper";
		else if (entity instanceof EnderDragon)
			return "an ender dragon";
		else if (entity instanceof Enderman)
			return "an enderman";
		else if (entity instanceof Ghast)
			return "a ghast";
		else if (entity instanceof Giant)
			return "a giant";
		else if (entity instanceof IronGolem)
			return "an iron golem";
		else if (entity instanceof MagmaCube)
			return "a magma cube";
		else if (entity instanceof MushroomCow)
			return "a mooshroom";
		else if (entity instanceof Ocelot) {
			Ocelot ocelot = (Ocelot) entity;
			// A tamed animal names its owner through AnimalTamer.getName; an untamed one has no
			// owner and falls back to the plain name.
			if (ocelot.getOwner() != null)
				return new StringBuilder("a cat owned by ").append(
						ocelot.getOwner().getName()).toString();
			return "an ocelot";
		} else if (entity instanceof Pig)
			return "a pig";
		else if (entity instanceof PigZombie)
			return "a zombie pigman";
		else if (entity instanceof Sheep)
			return "a sheep";
		else if (entity instanceof Silverfish)
			return "a silverfish";
		else if (entity instanceof Skeleton)
			return "a skeleton";
		else if (entity instanceof Slime)
			return "a slime";
		else if (entity instanceof Snowman)
			return "a snowman";
		else if (entity instanceof Spider)
			return "a spider";
		else if (entity instanceof Squid)
			return "a squid";
		else if (entity instanceof Villager)
			return "a villager";
		else if (entity instanceof Wolf) {
			Wolf wolf = (Wolf) entity;
			if (wolf.getOwner() != null)
				return new StringBuilder("a dog owned by ").append(
						wolf.getOwner().getName()).toString();
			return "a wolf";
		} else if (entity instanceof Zombie)
			return "a zombie";
		else
			return "an unknown mob";
	}
}
