package net.welsarel.mc.asyncblockevents;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.welsarel.mc.asyncblockevents.api.BlockEvent;
import net.welsarel.mc.asyncblockevents.api.BonemealResult;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBlockBonemealEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBlockBreakEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBlockInteractEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBlockPlaceEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBucketEmptyEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncBucketFillEvent;
import net.welsarel.mc.asyncblockevents.api.async.AsyncStructureGrowEvent;
import net.welsarel.mc.asyncblockevents.api.materials.BlockMeta;
import net.welsarel.mc.asyncblockevents.api.prefire.PrefireBlockBonemealEvent;
import net.welsarel.mc.asyncblockevents.api.prefire.PrefireBlockBreakEvent;
import net.welsarel.mc.asyncblockevents.api.prefire.PrefireBlockInteractEvent;
import net.welsarel.mc.asyncblockevents.api.prefire.PrefireBlockPlaceEvent;
import net.welsarel.mc.asyncblockevents.api.prefire.PrefireBucketEmptyEvent;
import net.welsarel.mc.asyncblockevents.api.prefire.PrefireBucketFillEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Turns the Bukkit block events of players into the prefire events (main thread) and the async
 * events (a worker thread). The Bukkit event is cancelled at once; the change is made later on the
 * main thread, unless an async listener cancels, and is then announced as a new instance of the
 * Bukkit event it began as, so the server's other listeners (loggers) see it once.
 */
public class AsyncBlockEvents extends JavaPlugin implements Listener {

	/**
	 * The announcements being called, which this plug-in's own handlers skip. Only the main thread
	 * uses it.
	 */
	private final Set<Event> announced = new HashSet<Event>();

	@Override
	public void onEnable() {
		// Registers this plug-in's own handlers; the other listeners only ever see the
		// announcements.
		Bukkit.getPluginManager().registerEvents(this, this);
	}

	/**
	 * LOWEST runs first, so later listeners see the Bukkit event already cancelled and get the
	 * change later as the announcement.
	 */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onBlockBreak(BlockBreakEvent event) {
		// Its own announcements pass through untouched; otherwise each would be cancelled and
		// fired again.
		if (announced.contains(event))
			return;
		final Block block = event.getBlock();
		final Player player = event.getPlayer();
		ItemStack hand = player.getItemInHand();
		// A tool (an item with a maximum durability) wears by one with each break.
		PrefireBlockBreakEvent pre = new PrefireBlockBreakEvent(block, block.getState(), player, hand, new BlockMeta(0, (byte) 0), block.getDrops(hand), event.getExpToDrop(), false,
				hand.getDurability() + (hand.getType().getMaxDurability() > 0 ? 1 : 0));
		if (prefire(pre, event))
			return;
		// Takes the values prefire listeners may have changed: future data, drops, exp and
		// durability.
		final AsyncBlockBreakEvent async = new AsyncBlockBreakEvent(block, pre.oldState, player, hand, pre.getFutureData(), pre.getDrops(), pre.exp, false, pre.durability);
		// A new event, so its cancelled flag is its own and not the cancelled original's.
		final BlockBreakEvent announce = new BlockBreakEvent(block, player);
		fire(async, new Runnable() {
			@Override
			public void run() {
				// Announced before the change: Bukkit's listeners read the block as it was.
				announce.setExpToDrop(async.exp);
				// A cancelled announcement ends here, and the block stays as it was.
				if (announce(announce))
					return;
				async.exp = announce.getExpToDrop();
				apply(async);
				// A door is two blocks: the other half goes with it.
				Block other = block.getRelative((async.oldState.getRawData() & 8) == 0 ? BlockFace.UP : BlockFace.DOWN);
				// Bit 8 of the old data marks the upper half, so a broken lower half clears the
				// block above. It is cleared only if that block has the same type.
				if ((async.oldState.getTypeId() == 64 || async.oldState.getTypeId() == 71) && other.getTypeId() == async.oldState.getTypeId())
					other.setTypeId(0);
				wear(player, async.durability);
				// The old type, since the block is now air.
				sound(block, async.oldState.getTypeId(), false);
			}
		});
	}

	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onBlockPlace(BlockPlaceEvent event) {
		if (announced.contains(event))
			return;
		// The server has set the block already and puts the replaced state back as it is cancelled.
		final Block block = event.getBlockPlaced();
		final Player player = event.getPlayer();
		final BlockState old = event.getBlockReplacedState();
		// Future data is read from the block the server has already set.
		PrefireBlockPlaceEvent pre = new PrefireBlockPlaceEvent(block, old, player, event.getItemInHand(), new BlockMeta(block.getTypeId(), block.getData()), new ArrayList<ItemStack>(), 0, false,
				removed(old), old.getRawData());
		if (prefire(pre, event))
			return;
		final AsyncBlockPlaceEvent async = new AsyncBlockPlaceEvent(block, old, player, pre.hand, pre.getFutureData(), pre.getDrops(), pre.exp, false, pre.removedType, pre.removedData);
		final BlockPlaceEvent announce = new BlockPlaceEvent(block, old, event.getBlockAgainst(), event.getItemInHand(), player, event.canBuild());
		fire(async, new Runnable() {
			@Override
			public void run() {
				// Announced after the block is set, as Bukkit does, and put back if cancelled.
				async.getFutureData().apply(block);
				if (announce(announce)) {
					// update(true) forces the replaced state back.
					old.update(true);
					return;
				}
				apply(async);
				// A placed door also gets its upper half above, with data 8 and no physics.
				if (block.getTypeId() == 64 || block.getTypeId() == 71)
					block.getRelative(BlockFace.UP).setTypeIdAndData(block.getTypeId(), (byte) 8, false);
				useUp(player);
				sound(block, block.getTypeId(), true);
			}
		});
	}

	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onBucketEmpty(PlayerBucketEmptyEvent event) {
		if (announced.contains(event))
			return;
		final Player player = event.getPlayer();
		// The block beside the clicked face is the one that gains or loses liquid.
		Block block = event.getBlockClicked().getRelative(event.getBlockFace());
		BlockState old = block.getState();
		PrefireBucketEmptyEvent pre = new PrefireBucketEmptyEvent(block, old, player, player.getItemInHand(), new BlockMeta(event.getBucket() == Material.LAVA_BUCKET ? 10 : 8, (byte) 0),
				new ArrayList<ItemStack>(), 0, false, removed(old), old.getRawData());
		if (!prefire(pre, event))
			bucket(new AsyncBucketEmptyEvent(block, old, player, pre.hand, pre.getFutureData(), pre.getDrops(), pre.exp, false, pre.removedType, pre.removedData),
					new PlayerBucketEmptyEvent(player, event.getBlockClicked(), event.getBlockFace(), event.getBucket(), event.getItemStack()));
	}

	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onBucketFill(PlayerBucketFillEvent event) {
		if (announced.contains(event))
			return;
		final Player player = event.getPlayer();
		Block block = event.getBlockClicked().getRelative(event.getBlockFace());
		BlockState old = block.getState();
		PrefireBucketFillEvent pre = new PrefireBucketFillEvent(block, old, player, player.getItemInHand(), new BlockMeta(0, (byte) 0), new ArrayList<ItemStack>(), 0, false,
				removed(old), old.getRawData());
		if (!prefire(pre, event))
			bucket(new AsyncBucketFillEvent(block, old, player, pre.hand, pre.getFutureData(), pre.getDrops(), pre.exp, false, pre.removedType, pre.removedData),
					new PlayerBucketFillEvent(player, event.getBlockClicked(), event.getBlockFace(), event.getBucket(), event.getItemStack()));
	}

	/**
	 * Right clicks that change a block (doors, trapdoors, fence gates, levers, buttons, repeaters,
	 * cake; bone meal on crops, stems and cocoa) or open a container. Other right clicks stay the
	 * server's: bone meal on a sapling or mushroom comes back as its StructureGrowEvent.
	 */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onPlayerInteract(PlayerInteractEvent event) {
		if (announced.contains(event) || event.getAction() != Action.RIGHT_CLICK_BLOCK)
			return;
		final Player player = event.getPlayer();
		ItemStack hand = player.getItemInHand();
		Block clicked = event.getClickedBlock();
		// A door opens by the data of its lower half.
		final Block block = clicked.getTypeId() == 64 && (clicked.getData() & 8) != 0 ? clicked.getRelative(BlockFace.DOWN) : clicked;
		BlockState old = block.getState();
		int id = old.getTypeId();
		byte data = old.getRawData();
		boolean bonemeal = false;
		BlockMeta future;
		// Bit rules: ^4 and ^8 flip a bit on each click, while |8 only sets it. For 93 and 94, the
		// low two bits stay and the upper two step by 4 and wrap: data 5 gives 9, and 13 gives 1.
		// For 92, data 5 gives air. Any other click returns before prefire, so its Bukkit event is
		// left as it was.
		if (id == 64 || id == 96 || id == 107)
			future = new BlockMeta(id, (byte) (data ^ 4));
		else if (id == 69)
			future = new BlockMeta(id, (byte) (data ^ 8));
		else if (id == 77 || id == 143)
			future = new BlockMeta(id, (byte) (data | 8));
		else if (id == 93 || id == 94)
			future = new BlockMeta(id, (byte) (data & 3 | data + 4 & 12));
		else if (id == 92)
			future = data + 1 < 6 ? new BlockMeta(id, (byte) (data + 1)) : new BlockMeta(0, (byte) 0);
		else if (old instanceof InventoryHolder)
			future = new BlockMeta(id, data);
		else if (hand.getTypeId() == 351 && hand.getDurability() == 15 && (id == 59 || id == 104 || id == 105 || id == 127 || id == 141 || id == 142)) {
			// Bone meal grows these at once: crops and stems to 7, cocoa to its last stage.
			future = new BlockMeta(id, (byte) (id == 127 ? data & 3 | 8 : 7));
			bonemeal = true;
		}
		else
			return;
		PrefireBlockInteractEvent pre = bonemeal
				? new PrefireBlockBonemealEvent(block, old, player, hand, future, new ArrayList<ItemStack>(), 0, false, old.getType(), data, BonemealResult.NORMAL)
				: new PrefireBlockInteractEvent(block, old, player, hand, future, new ArrayList<ItemStack>(), 0, false, old.getType(), data);
		if (prefire(pre, event))
			return;
		final AsyncBlockInteractEvent async = bonemeal
				? new AsyncBlockBonemealEvent(block, old, player, hand, pre.getFutureData(), pre.getDrops(), pre.exp, false, pre.removedType, pre.removedData, ((PrefireBlockBonemealEvent) pre).result)
				: new AsyncBlockInteractEvent(block, old, player, hand, pre.getFutureData(), pre.getDrops(), pre.exp, false, pre.removedType, pre.removedData);
		// Announced with the block as clicked, which for a door may be the upper half.
		final PlayerInteractEvent announce = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, event.getItem(), clicked, event.getBlockFace());
		fire(async, new Runnable() {
			@Override
			public void run() {
				if (announce(announce))
					return;
				apply(async);
				// The cancelled click did not open the container, so it is opened here.
				if (async instanceof AsyncBlockBonemealEvent)
					useUp(player);
				else if (block.getState() instanceof InventoryHolder)
					player.openInventory(((InventoryHolder) block.getState()).getInventory());
			}
		});
	}

	/**
	 * A structure grown by a player (a sapling or mushroom with bone meal); one grown by nature stays
	 * the server's.
	 */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onStructureGrow(StructureGrowEvent event) {
		// Growth with no player is natural and stays the server's.
		if (announced.contains(event) || event.getPlayer() == null)
			return;
		// Cancelled at once; structures have no prefire event.
		event.setCancelled(true);
		final Player player = event.getPlayer();
		final AsyncStructureGrowEvent async = new AsyncStructureGrowEvent(player, event.getBlocks());
		final StructureGrowEvent announce = new StructureGrowEvent(event.getLocation(), event.getSpecies(), event.isFromBonemeal(), player, async.getBlocks());
		fire(async, new Runnable() {
			@Override
			public void run() {
				if (announce(announce))
					return;
				for (BlockState state : async.getBlocks())
					state.update(true);
				if (announce.isFromBonemeal())
					useUp(player);
			}
		});
	}

	/**
	 * Tells the block at (x, y, z) that a neighbour of type id changed, as the server's physics
	 * would; BlockMeta.apply sets blocks without physics.
	 */
	public static void update(World world, int x, int y, int z, int id) {
		Bukkit.getPluginManager().callEvent(new BlockPhysicsEvent(world.getBlockAt(x, y, z), id));
	}

	/**
	 * Calls the prefire event on the main thread and cancels the Bukkit event for now; true if the
	 * prefire event was cancelled, which leaves the Bukkit event cancelled.
	 */
	private static boolean prefire(BlockEvent pre, Cancellable event) {
		Bukkit.getPluginManager().callEvent(pre);
		// The Bukkit event always ends cancelled, so the server never makes the change itself.
		event.setCancelled(true);
		return pre.isCancelled();
	}

	/**
	 * Calls the async event on a worker thread, then runs the apply step on the main thread unless
	 * a listener cancelled. The main thread never waits for the listeners.
	 */
	private <E extends Event & Cancellable> void fire(final E async, final Runnable apply) {
		Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
			@Override
			public void run() {
				Bukkit.getPluginManager().callEvent(async);
				// A cancelled async event ends here: nothing changes, and the Bukkit event stays
				// cancelled.
				if (!async.isCancelled())
					Bukkit.getScheduler().runTask(AsyncBlockEvents.this, apply);
			}
		});
	}

	/**
	 * The apply step of both bucket events: the player gets the event's bucket.
	 */
	private void bucket(final BlockEvent async, final PlayerBucketEvent announce) {
		fire(async, new Runnable() {
			@Override
			public void run() {
				if (announce(announce))
					return;
				apply(async);
				// Empty buckets stack: one of them is filled.
				Player player = announce.getPlayer();
				// With one bucket in hand, or when emptying, the else branch replaces the hand
				// with the event's item stack.
				if (announce instanceof PlayerBucketFillEvent && player.getItemInHand().getAmount() > 1) {
					useUp(player);
					player.getInventory().addItem(announce.getItemStack());
				} else
					player.setItemInHand(announce.getItemStack());
			}
		});
	}

	/**
	 * Calls a Bukkit event to the server's listeners, which this plug-in's handlers skip; true if a
	 * listener cancelled it.
	 */
	private <E extends Event & Cancellable> boolean announce(E event) {
		// Removed right after the call, so the set holds only the events being called at that
		// moment.
		announced.add(event);
		Bukkit.getPluginManager().callEvent(event);
		announced.remove(event);
		return event.isCancelled();
	}

	/**
	 * The apply step: sets the block from the future data, lets rails and redstone wire follow,
	 * and drops the drops and the experience.
	 */
	private static void apply(BlockEvent event) {
		Block block = event.block;
		World world = block.getWorld();
		event.getFutureData().apply(block);
		if (TrackLogic.isBlockTrack(world, block.getX(), block.getY(), block.getZ()))
			new TrackLogic(block, world, block.getX(), block.getY(), block.getZ()).update(block.isBlockIndirectlyPowered(), true);
		// Either the old or the new type is checked, so wire is updated both when it is placed and
		// when it is removed.
		if (event.oldState.getTypeId() == 55 || block.getTypeId() == 55)
			RedstoneLogic.update(world, block.getX(), block.getY(), block.getZ());
		for (ItemStack drop : event.getDrops())
			world.dropItemNaturally(block.getLocation(), drop);
		// An exp of zero or less spawns no orb.
		if (event.exp > 0)
			world.spawn(block.getLocation(), ExperienceOrb.class).setExperience(event.exp);
	}

	/**
	 * The type of a replaced block, null for air (nothing removed).
	 */
	private static Material removed(BlockState old) {
		return old.getTypeId() == 0 ? null : old.getType();
	}

	/**
	 * Takes one of the item in hand, as a placed block or used bone meal.
	 */
	private static void useUp(Player player) {
		ItemStack item = player.getItemInHand();
		// An amount of 1 drops to 0, and the hand is emptied.
		item.setAmount(item.getAmount() - 1);
		player.setItemInHand(item.getAmount() > 0 ? item : null);
	}

	/**
	 * Gives the tool in hand its durability after a break; worn past its maximum, it breaks.
	 */
	private static void wear(Player player, int durability) {
		ItemStack item = player.getItemInHand();
		short max = item.getType().getMaxDurability();
		// Items with no maximum durability are left alone.
		if (max <= 0)
			return;
		item.setDurability((short) durability);
		// Equal to the maximum, the item stays; one past it, the item is removed (for example max
		// 59, durability 60).
		player.setItemInHand(durability > max ? null : item);
	}

	/**
	 * Plays the place or break sound of block type id at the block; BlockSound lists the block
	 * types in id order from 1.
	 */
	private static void sound(Block block, int id, boolean place) {
		// id must be at least 1: id 1 is index 0, and id 0 would index -1.
		MCSound sound = BlockSound.values()[id - 1].sound;
		block.getWorld().playSound(block.getLocation(), place ? sound.getPlaceSound() : sound.getBreakSound(), sound.getVolume(), sound.getPitch());
	}
}
