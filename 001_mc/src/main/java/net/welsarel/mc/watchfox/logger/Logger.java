/*
 * Defines the plugin's logged action types and how each one is shown, rolled back and replayed.
 * All register methods work the same way: they register alias names and a numeric action id on the
 * token with an EventTranslator that turns a stored event into a chat line, and, for the block,
 * bucket, sign, interact, container and piston actions, a rollback agent. They then call an
 * abstract hook so a subclass can attach its listener. Each event carries extra detail in a
 * miscdata byte array whose layout depends on the action, so the translators, agents,
 * containerItem and logContainerTransactions must agree on it. Container rollbacks use a
 * three-stage flow: doPreRun installs a per-initiator inventory, preview tasks add into it, and
 * doPostRun clears it or warns.
 */
package net.welsarel.mc.watchfox.logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import net.welsarel.mc.watchfox.PluginTokenImp;
import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.EventTranslator;
import net.welsarel.mc.watchfox.api.PluginToken;
import net.welsarel.mc.watchfox.api.RollbackAgent;
import net.welsarel.mc.watchfox.api.SimpleBlock;
import net.welsarel.mc.watchfox.api.SimpleEvent;
import net.welsarel.mc.watchfox.api.SimpleRollbackAgent;
import net.welsarel.mc.watchfox.api.util.APIUtil;
import net.welsarel.mc.watchfox.api.util.IntUnion;
import net.welsarel.mc.watchfox.userinterface.UIManager;
import net.welsarel.mc.watchfox.util.ChatFormatChars;
import net.welsarel.mc.watchfox.util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines the functionality of WatchFox logging
 */
public abstract class Logger {

	/**
	 * Created in the instance initializer below; every register method and
	 * logContainerTransactions goes through it.
	 */
	@NotNull
	public final PluginToken token;
	/**
	 * Replaced wholesale by setLoggingParameters, which stores the caller's array itself rather
	 * than a copy, so later writes to that array show through here.
	 */
	public boolean[] logging;
	/**
	 * Filled in the initializer and holds every id in vegetables as well as its own entries.
	 */
	@NotNull
	public final HashSet<Integer> topbreakers;
	@NotNull
	public final HashSet<Integer> sidebreakers;
	@NotNull
	public final HashSet<Integer> solidblocks;
	@NotNull
	public final HashSet<Integer> vinecanattach;
	@NotNull
	public final HashSet<Integer> pistonretract;
	@NotNull
	public final HashSet<Integer> fadetosolid;
	/**
	 * The agents test block types against this set, and on a match they queue getBlockUpdater for
	 * the restored or replayed block.
	 */
	@NotNull
	public final HashSet<Integer> blockstoupdate;
	/**
	 * Its ids are also copied into rightclicknochange, so it must be filled before that set is
	 * built.
	 */
	@NotNull
	public final HashSet<Integer> containers;
	@NotNull
	public final HashSet<Integer> leftclickstatechange;
	@NotNull
	public final HashSet<Integer> leftclicknochange;
	@NotNull
	public final HashSet<Integer> rightclickstatechange;
	@NotNull
	public final HashSet<Integer> rightclicknochange;
	@NotNull
	public final HashSet<Integer> vegetables;
	@NotNull
	public final HashSet<Integer> cactusbreakers;


	/**
	 * Backing set for the blacklist; a set, so adding the same event name twice leaves a single
	 * entry.
	 */
	private final Set<String> blockset = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Read-only snapshot of blockset that getBlockEvents hands out without locking; volatile so a
	 * new array built by addToBlockEvents is seen by other threads.
	 */
	private volatile String[] blockcache = new String[0];

	/**
	 * Adds an action name to the blacklist shared by the block-related agents. The set is updated
	 * and the snapshot rebuilt under one lock, so two concurrent adds cannot leave a snapshot
	 * missing either name.
	 */
	public void addToBlockEvents(String event){
		synchronized (blockset){
			blockset.add(event);
			// A fresh array is built on every add instead of mutating the old one, so callers
			// already holding the previous array never see it change.
			blockcache = blockset.toArray(new String[blockset.size()]);
		}
	}

	/**
	 * Returns the current snapshot array itself, with no copy; callers share it and must not write
	 * into it.
	 */
	public String[] getBlockEvents(){
		return blockcache;
	}

	{
		// Runs before any constructor body, so the token already exists when a subclass
		// constructor calls a register method.
		token = new PluginTokenImp("watchfox");

		// Built first because topbreakers copies its contents with addAll, which takes the
		// elements present at that moment.
		vegetables = new HashSet<>();
		vegetables.add(59);
		vegetables.add(104);
		vegetables.add(105);
		vegetables.add(115);
		vegetables.add(141);
		vegetables.add(142);

		// Starts from a copy of vegetables, then adds its own ids; ids already present are simply
		// ignored by the set.
		topbreakers = new HashSet<>();
		topbreakers.addAll(vegetables);
		topbreakers.add(6);
		topbreakers.add(66);
		topbreakers.add(27);
		topbreakers.add(28);
		topbreakers.add(31);
		topbreakers.add(32);
		topbreakers.add(37);
		topbreakers.add(38);
		topbreakers.add(39);
		topbreakers.add(40);
		topbreakers.add(50);
		topbreakers.add(63);
		topbreakers.add(69);
		topbreakers.add(70);
		topbreakers.add(72);
		topbreakers.add(64);
		topbreakers.add(71);
		topbreakers.add(55);
		topbreakers.add(75);
		topbreakers.add(76);
		topbreakers.add(93);
		topbreakers.add(94);
		topbreakers.add(78);
		topbreakers.add(81);
		topbreakers.add(83);
		topbreakers.add(132);
		topbreakers.add(140);

		// Some ids here also appear in topbreakers; the sets are independent and membership in one
		// says nothing about the other.
		sidebreakers = new HashSet<>();
		sidebreakers.add(65);
		sidebreakers.add(69);
		sidebreakers.add(77);
		sidebreakers.add(75);
		sidebreakers.add(76);
		sidebreakers.add(50);
		sidebreakers.add(68);
		sidebreakers.add(106);
		sidebreakers.add(127);
		sidebreakers.add(131);
		sidebreakers.add(96);
		sidebreakers.add(66);
		sidebreakers.add(27);
		sidebreakers.add(28);
		sidebreakers.add(26);
		sidebreakers.add(143);

		// Must be complete before vinecanattach copies it two statements below.
		solidblocks = new HashSet<>();
		solidblocks.add(1);
		solidblocks.add(2);
		solidblocks.add(3);
		solidblocks.add(4);
		solidblocks.add(5);
		solidblocks.add(7);
		solidblocks.add(12);
		solidblocks.add(13);
		solidblocks.add(14);
		solidblocks.add(15);
		solidblocks.add(16);
		solidblocks.add(17);
		solidblocks.add(19);
		solidblocks.add(21);
		solidblocks.add(22);
		solidblocks.add(23);
		solidblocks.add(24);
		solidblocks.add(25);
		solidblocks.add(35);
		solidblocks.add(41);
		solidblocks.add(42);
		solidblocks.add(43);
		solidblocks.add(45);
		solidblocks.add(47);
		solidblocks.add(48);
		solidblocks.add(49);
		solidblocks.add(56);
		solidblocks.add(57);
		solidblocks.add(58);
		solidblocks.add(60);
		solidblocks.add(61);
		solidblocks.add(62);
		solidblocks.add(73);
		solidblocks.add(74);
		solidblocks.add(80);
		solidblocks.add(82);
		solidblocks.add(84);
		solidblocks.add(86);
		solidblocks.add(87);
		solidblocks.add(88);
		solidblocks.add(91);
		solidblocks.add(97);
		solidblocks.add(98);
		solidblocks.add(99);
		solidblocks.add(100);
		solidblocks.add(103);
		solidblocks.add(110);
		solidblocks.add(112);
		solidblocks.add(121);
		solidblocks.add(123);
		solidblocks.add(124);
		solidblocks.add(125);
		solidblocks.add(129);
		solidblocks.add(133);
		solidblocks.add(137);

		// A copy of solidblocks plus three extra ids; later changes to solidblocks would not reach
		// it.
		vinecanattach = new HashSet<>();
		vinecanattach.addAll(solidblocks);
		vinecanattach.add(18);
		vinecanattach.add(46);
		vinecanattach.add(89);

		// Filled with literal ids only, with no copy from another set.
		pistonretract = new HashSet<>();
		pistonretract.add(1);
		pistonretract.add(2);
		pistonretract.add(3);
		pistonretract.add(4);
		pistonretract.add(5);
		pistonretract.add(12);
		pistonretract.add(13);
		pistonretract.add(14);
		pistonretract.add(15);
		pistonretract.add(16);
		pistonretract.add(17);
		pistonretract.add(19);
		pistonretract.add(20);
		pistonretract.add(21);
		pistonretract.add(22);
		pistonretract.add(24);
		pistonretract.add(27);
		pistonretract.add(28);
		pistonretract.add(35);
		pistonretract.add(41);
		pistonretract.add(42);
		pistonretract.add(43);
		pistonretract.add(44);
		pistonretract.add(45);
		pistonretract.add(46);
		pistonretract.add(47);
		pistonretract.add(48);
		pistonretract.add(53);
		pistonretract.add(56);
		pistonretract.add(57);
		pistonretract.add(58);
		pistonretract.add(60);
		pistonretract.add(66);
		pistonretract.add(67);
		pistonretract.add(73);
		pistonretract.add(74);
		pistonretract.add(79);
		pistonretract.add(80);
		pistonretract.add(82);
		pistonretract.add(85);
		pistonretract.add(87);
		pistonretract.add(88);
		pistonretract.add(89);
		pistonretract.add(96);
		pistonretract.add(97);
		pistonretract.add(98);
		pistonretract.add(99);
		pistonretract.add(100);
		pistonretract.add(101);
		pistonretract.add(102);
		pistonretract.add(107);
		pistonretract.add(108);
		pistonretract.add(109);
		pistonretract.add(110);
		pistonretract.add(112);
		pistonretract.add(113);
		pistonretract.add(114);
		pistonretract.add(118);
		pistonretract.add(121);
		pistonretract.add(123);
		pistonretract.add(124);
		pistonretract.add(125);
		pistonretract.add(126);
		pistonretract.add(128);
		pistonretract.add(129);
		pistonretract.add(133);
		pistonretract.add(134);
		pistonretract.add(135);
		pistonretract.add(136);
		pistonretract.add(139);

		fadetosolid = new HashSet<>();
		fadetosolid.add(2);
		fadetosolid.add(60);

		// The ids whose restore or replay also queues a getBlockUpdater task in the blockbreak,
		// blockplace and interact agents.
		blockstoupdate = new HashSet<>();
		blockstoupdate.add(27);
		blockstoupdate.add(69);
		blockstoupdate.add(75);
		blockstoupdate.add(76);
		blockstoupdate.add(93);
		blockstoupdate.add(94);
		blockstoupdate.add(123);
		blockstoupdate.add(124);
		blockstoupdate.add(138);

		// Filled before rightclicknochange so that set's addAll picks up all five ids.
		containers = new HashSet<>();
		containers.add(54);
		containers.add(23);
		containers.add(61);
		containers.add(62);
		containers.add(117);

		// Filled before rightclicknochange, which copies it.
		leftclicknochange = new HashSet<>();
		leftclicknochange.add(122);

		// Filled before rightclickstatechange, which copies it.
		leftclickstatechange = new HashSet<>();
		leftclickstatechange.add(69);
		leftclickstatechange.add(77);
		leftclickstatechange.add(25);
		leftclickstatechange.add(64);
		leftclickstatechange.add(96);

		// Union of containers, leftclicknochange and five more ids, taken when this runs.
		rightclicknochange = new HashSet<>();
		rightclicknochange.addAll(containers);
		rightclicknochange.addAll(leftclicknochange);
		rightclicknochange.add(58);
		rightclicknochange.add(116);
		rightclicknochange.add(26);
		rightclicknochange.add(130);
		rightclicknochange.add(145);

		// Union of leftclickstatechange and seven more ids.
		rightclickstatechange = new HashSet<>();
		rightclickstatechange.addAll(leftclickstatechange);
		rightclickstatechange.add(107);
		rightclickstatechange.add(93);
		rightclickstatechange.add(94);
		rightclickstatechange.add(118);
		rightclickstatechange.add(92);
		rightclickstatechange.add(84);
		rightclickstatechange.add(120);

		// Filled with literal ids; it does not copy solidblocks even though the two share many
		// members.
		cactusbreakers = new HashSet<>();
		cactusbreakers.add(1);
		cactusbreakers.add(2);
		cactusbreakers.add(3);
		cactusbreakers.add(4);
		cactusbreakers.add(5);
		cactusbreakers.add(7);
		cactusbreakers.add(12);
		cactusbreakers.add(13);
		cactusbreakers.add(14);
		cactusbreakers.add(15);
		cactusbreakers.add(17);
		cactusbreakers.add(18);
		cactusbreakers.add(19);
		cactusbreakers.add(20);
		cactusbreakers.add(21);
		cactusbreakers.add(22);
		cactusbreakers.add(23);
		cactusbreakers.add(24);
		cactusbreakers.add(25);
		cactusbreakers.add(26);
		cactusbreakers.add(29);
		cactusbreakers.add(30);
		cactusbreakers.add(33);
		cactusbreakers.add(35);
		cactusbreakers.add(41);
		cactusbreakers.add(42);
		cactusbreakers.add(43);
		cactusbreakers.add(44);
		cactusbreakers.add(45);
		cactusbreakers.add(46);
		cactusbreakers.add(47);
		cactusbreakers.add(48);
		cactusbreakers.add(49);
		cactusbreakers.add(52);
		cactusbreakers.add(53);
		cactusbreakers.add(54);
		cactusbreakers.add(56);
		cactusbreakers.add(57);
		cactusbreakers.add(58);
		cactusbreakers.add(60);
		cactusbreakers.add(61);
		cactusbreakers.add(62);
		cactusbreakers.add(63);
		cactusbreakers.add(64);
		cactusbreakers.add(67);
		cactusbreakers.add(68);
		cactusbreakers.add(70);
		cactusbreakers.add(71);
		cactusbreakers.add(72);
		cactusbreakers.add(73);
		cactusbreakers.add(74);
		cactusbreakers.add(79);
		cactusbreakers.add(80);
		cactusbreakers.add(82);
		cactusbreakers.add(84);
		cactusbreakers.add(85);
		cactusbreakers.add(86);
		cactusbreakers.add(87);
		cactusbreakers.add(88);
		cactusbreakers.add(89);
		cactusbreakers.add(91);
		cactusbreakers.add(92);
		cactusbreakers.add(96);
		cactusbreakers.add(97);
		cactusbreakers.add(98);
		cactusbreakers.add(99);
		cactusbreakers.add(100);
		cactusbreakers.add(101);
		cactusbreakers.add(102);
		cactusbreakers.add(103);
		cactusbreakers.add(107);
		cactusbreakers.add(108);
		cactusbreakers.add(109);
		cactusbreakers.add(110);
		cactusbreakers.add(112);
		cactusbreakers.add(113);
		cactusbreakers.add(114);
		cactusbreakers.add(116);
		cactusbreakers.add(117);
		cactusbreakers.add(118);
		cactusbreakers.add(120);
		cactusbreakers.add(121);
		cactusbreakers.add(123);
		cactusbreakers.add(124);
		cactusbreakers.add(125);
		cactusbreakers.add(126);
		cactusbreakers.add(128);
		cactusbreakers.add(129);
		cactusbreakers.add(130);
		cactusbreakers.add(133);
		cactusbreakers.add(134);
		cactusbreakers.add(135);
		cactusbreakers.add(136);
		cactusbreakers.add(137);
		cactusbreakers.add(138);
		cactusbreakers.add(139);
		cactusbreakers.add(145);
	}

	/**
	 * Left to the subclass; stateTracker has a separate flush of its own.
	 */
	public abstract void flush();

	/**
	 * No copy or length check is made; the array passed in becomes the logging field as is.
	 */
	public final void setLoggingParameters(boolean[] val){
		logging = val;
	}

	/**
	 * Shared agent for actions that remove a block (break, burn, explode, fade, push). The event's
	 * own type and metadata describe the block that was there before, so rollback puts that back.
	 */
	public final RollbackAgent blockbreak = new RollbackAgent() {
		// Actions using this agent are blacklisted against every name added through
		// addToBlockEvents.
		@Override public String[] getBlacklist(){
			return getBlockEvents();
		}

		// Preview returns the recorded block without queuing any follow-up tasks.
		@Override @Nullable public SimpleBlock previewRollback(@NotNull SimpleEvent actionevent, TaskingRollbackManager mgr){
			return actionevent.getSimpleBlock();
		}
		@Override @Nullable public SimpleBlock rollback(@NotNull SimpleEvent actionevent, @NotNull TaskingRollbackManager mgr){
			// Type 52, which the translators print as a spawner, needs a spawner-changer task so
			// its mob type is restored. The else means a spawner never also gets a block-updater
			// task.
			if (actionevent.itemtype == 52)
				mgr.addTask(getRollbackSpawnerChanger(actionevent));
			else if (blockstoupdate.contains(actionevent.itemtype))
				mgr.addTask(getBlockUpdater(actionevent.world, actionevent.x, actionevent.y, actionevent.z, actionevent.itemtype, actionevent.itemmeta));
			return actionevent.getSimpleBlock();
		}
		@Override @Nullable public SimpleBlock replay(@NotNull SimpleEvent actionevent, TaskingRollbackManager mgr){
			SimpleBlock temp;
			// For type 52 miscdata holds the two bytes of the spawner's entity id, not a block, so
			// it must not be parsed. With no miscdata the replayed result is type 0, metadata 0.
			if (actionevent.itemtype == 52 || actionevent.miscdata.length == 0)
				temp = new SimpleBlock(0, (byte)0);
			else {
				// Only block push events reach here with a block in miscdata: the block after the
				// push, which replay writes back.
				temp = APIUtil.convertByteArrayToSimpleBlock(actionevent.miscdata);
				if (blockstoupdate.contains(temp.type))
					mgr.addTask(getBlockUpdater(actionevent.world, actionevent.x, actionevent.y, actionevent.z, temp.type, temp.metadata));
			}
			return temp;
		}

		// This agent needs no setup or teardown around a run.
		@Override public void doPreRun(StoppableRollbackManager mgr){}
		@Override public void doPostRun(RollbackManager mgr){}
	};

	/**
	 * Shared agent for actions that put a block in place (place, form, liquid flow, grow).
	 * miscdata stores the block that was there before, so rollback restores that and replay
	 * restores the event's own block.
	 */
	public final RollbackAgent blockplace = new RollbackAgent(){

		@Override public String[] getBlacklist(){
			return getBlockEvents();
		}

		// Preview converts miscdata straight to the earlier block without queuing anything.
		@Override @NotNull public SimpleBlock previewRollback(@NotNull SimpleEvent actionevent, TaskingRollbackManager mgr){
			return APIUtil.convertByteArrayToSimpleBlock(actionevent.miscdata);
		}

		@Override @NotNull public SimpleBlock rollback(@NotNull SimpleEvent actionevent, @NotNull TaskingRollbackManager mgr){
			// The earlier block decides whether an update task is queued, since that is the block
			// being written back.
			SimpleBlock tempblock = APIUtil.convertByteArrayToSimpleBlock(actionevent.miscdata);
			if (blockstoupdate.contains(tempblock.type))
				mgr.addTask(getBlockUpdater(actionevent.world, actionevent.x, actionevent.y, actionevent.z, tempblock.type, tempblock.metadata));
			return tempblock;
		}

		@Override @NotNull public SimpleBlock replay(@NotNull SimpleEvent actionevent, TaskingRollbackManager mgr){
			// On replay the event's own type is the one written, so the update check uses itemtype
			// rather than miscdata.
			if (blockstoupdate.contains(actionevent.itemtype))
				mgr.addTask(getBlockUpdater(actionevent.world, actionevent.x, actionevent.y, actionevent.z, actionevent.itemtype, actionevent.itemmeta));
			return actionevent.getSimpleBlock();
		}
		@Override public void doPreRun(StoppableRollbackManager mgr){}
		@Override public void doPostRun(RollbackManager mgr){}
	};

	public final void registerBlockBreak(){
		// Three alias names map to action id 0; blockbreak then decides rollback and replay.
		token.registerAction(new String[]{"watchfox_block_break", "wf_block_break", "block_break"},
		                     (byte)0, true,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     // Non-spawner breaks print material and metadata separated by
				                     // a colon, e.g. "Steve broke a X:3".
				                     if (actionevent.itemtype != 52){
					                     return actionevent.player + " broke a "
					                                + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':'
					                                + actionevent.itemmeta;
				                     }

				                     // The entity id is read from the first two miscdata bytes,
				                     // padded with two zero bytes, and taken as the union's second
				                     // short. A spawner event with fewer than two bytes would fail
				                     // here.
				                     return actionevent.player + " broke a spawner:" + WatchFox.instance.interfacer.getEntityName(new IntUnion((byte)0, (byte)0, actionevent.miscdata[0], actionevent.miscdata[1]).getShort2());
			                     }
		                     }, blockbreak);

		// The listener hook runs only after the action is registered on the token.
		registerBlockBreakListener();
	}
	protected abstract void registerBlockBreakListener();


	public final void registerBlockPlace(){
		// Id 1 with blockplace, so rollback restores the block stored in miscdata.
		token.registerAction(new String[]{"watchfox_block_place", "wf_block_place", "block_place"},
		                     (byte)1, true,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     return actionevent.player + " placed a "
				                                + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':' + actionevent.itemmeta;
			                     }
		                     }, blockplace);

		registerBlockPlaceListener();
	}
	protected abstract void registerBlockPlaceListener();

	public final void registerBlockForm(){
		// Form events share blockplace with placing, so miscdata holds the earlier block for
		// rollback.
		token.registerAction(new String[]{"watchfox_block_form", "wf_block_form", "block_form"},
		                     (byte)2, true,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     byte[] miscdata = actionevent.miscdata;
				                     // Only a 6-byte miscdata carries a cause flag at index 5: 0
				                     // gives the mob text, 1 the falling-block text. Any other
				                     // length or flag value falls through to the plain "formed"
				                     // line.
				                     if (miscdata.length == 6){
					                     if (miscdata[5] == 0){
						                     return "A " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':'
						                                + actionevent.itemmeta + " formed by a mob interaction";
						                     } else if (miscdata[5] == 1){
							                     return "A " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':'
							                                + actionevent.itemmeta + " formed by a falling block";
					                     }
				                     }
				                     return "A " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':' + actionevent.itemmeta + " formed";
			                     }
		                     }, blockplace);

		registerBlockFormListener();
	}
	protected abstract void registerBlockFormListener();


	public final void registerLiquidFlow(){
		// Id 9 with blockplace; the translator names no player because the text has no actor.
		token.registerAction(new String[]{"watchfox_liquid_flow", "wf_liquid_flow", "liquid_flow"},
		                     (byte)9, true,
		                     new EventTranslator(){
			                     @Override public String translate(SimpleEvent actionevent){
				                     return "A " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':' + actionevent.itemmeta + " flowed";
			                     }
		                     }, blockplace);

		registerLiquidFlowListener();
	}
	protected abstract void registerLiquidFlowListener();


	public final void registerBlockGrow(){
		// Id 3 with blockplace, so rollback puts back the earlier block kept in miscdata.
		token.registerAction(new String[]{"watchfox_block_grow", "wf_block_grow", "block_grow"},
		                     (byte)3, true,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     // The player name "environment" means no player caused the
				                     // growth, so the line drops the actor.
				                     if (actionevent.player.equals("environment")){
					                     return "A " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':'
					                                + actionevent.itemmeta + " grew";
				                     }
				                     return actionevent.player + " grew a "
				                                + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':' + actionevent.itemmeta;
			                     }
		                     }, blockplace);

		registerBlockGrowListener();
	}
	protected abstract void registerBlockGrowListener();


	public final void registerBlockBurn(){
		// Id 4 with blockbreak; burned spawners are restored through the same spawner-changer task
		// as broken ones.
		token.registerAction(new String[]{"watchfox_block_burn", "wf_block_burn", "block_burn"},
		                     (byte)4, true,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     if (actionevent.itemtype != 52){
					                     return "A " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':'
					                                + actionevent.itemmeta + " burned";
				                     }
				                     // Same two-byte entity id decoding as the block-break
				                     // translator.
				                     return "A spawner:" + WatchFox.instance.interfacer.getEntityName(new IntUnion((byte)0, (byte)0, actionevent.miscdata[0], actionevent.miscdata[1]).getShort2()) + " burned";
			                     }
		                     }, blockbreak);

		registerBlockBurnListener();
	}
	protected abstract void registerBlockBurnListener();

	public final void registerBlockExplode(){
		// Id 5 with blockbreak.
		token.registerAction(new String[]{"watchfox_block_explode", "wf_block_explode", "block_explode"},
		                     (byte)5, true,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     if (actionevent.itemtype != 52){
					                     return "A " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':'
					                                + actionevent.itemmeta + " was " + "exploded";
				                     }

				                     return "A spawner:" + WatchFox.instance.interfacer.getEntityName(new IntUnion((byte)0, (byte)0, actionevent.miscdata[0], actionevent.miscdata[1]).getShort2()) + " was " + "exploded";
			                     }
		                     }, blockbreak);

		registerBlockExplodeListener();
	}
	protected abstract void registerBlockExplodeListener();


	/**
	 * Covers leaf decay, snow and ice melting and other blocks fading away.
	 */
	public final void registerBlockFade(){
		// Nine aliases across fade, decay and melt all map to id 6 and the blockbreak agent.
		token.registerAction(new String[]{"watchfox_block_fade",
		                                  "wf_block_fade",
		                                  "block_fade",
		                                  "watchfox_block_decay",
		                                  "wf_block_decay",
		                                  "block_decay",
		                                  "watchfox_block_melt",
		                                  "wf_block_melt",
		                                  "block_melt"},
		                     (byte)6, true,
		                     new EventTranslator(){
			                     @Override
			                     @NotNull
			                     public String translate(@NotNull SimpleEvent actionevent){
				                     // Types 18, 52, 78 and 79 get fixed wording; any other type
				                     // falls back to the generic "faded" line with material and
				                     // metadata.
				                     switch (actionevent.itemtype){
					                     case 18: {
						                     return "A leaf block:" + actionevent.itemmeta + " decayed";
					                     }
					                     case 52: {
						                     return "A spawner:" + WatchFox.instance.interfacer.getEntityName(new IntUnion((byte)0, (byte)0, actionevent.miscdata[0], actionevent.miscdata[1]).getShort2()) + " faded";
					                     }
					                     case 78: {
						                     return "A snow cover block melted";
					                     }
					                     case 79: {
						                     return "An ice block melted";
					                     }
				                     }
				                     return "A " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':'
				                                + actionevent.itemmeta + " faded";
			                     }
		                     }, blockbreak);

		registerBlockFadeListener();
	}
	protected abstract void registerBlockFadeListener();

	public final void registerBucketFill(){
		// Id 7 with a SimpleRollbackAgent, whose methods take only the event and cannot queue
		// tasks.
		token.registerAction(new String[]{"watchfox_bucket_fill", "wf_bucket_fill", "bucket_fill"},
		                     (byte)7, true,
		                     new EventTranslator(){
			                     @Override @Nullable public String translate(@NotNull SimpleEvent actionevent){
				                     return actionevent.player + " filled a " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype);
			                     }
		                     }, new SimpleRollbackAgent(){
			                     @Override public String[] getBlacklist(){
				                     return getBlockEvents();
			                     }

			                     @Override @Nullable public SimpleBlock previewRollback(@NotNull SimpleEvent actionevent){
				                     // Item types 326 and 327 restore block types 9 and 11 with
				                     // the event's metadata. Any other item type yields null,
				                     // meaning no block to restore.
				                     switch (actionevent.itemtype){
					                     case 326 : return new SimpleBlock(9, actionevent.itemmeta);
					                     case 327 : return new SimpleBlock(11, actionevent.itemmeta);
				                     }
				                     return null;
			                     }

			                     @Override @Nullable public SimpleBlock rollback(@NotNull SimpleEvent actionevent){
				                     return previewRollback(actionevent);
			                     }

			                     // Replaying a fill writes type 0, metadata 0 at the spot,
			                     // whatever the bucket type.
			                     @Override @NotNull public SimpleBlock replay(SimpleEvent actionevent){
				                     return new SimpleBlock(0, (byte)0);
			                     }
		                     });

		registerBucketFillListener();
	}
	protected abstract void registerBucketFillListener();

	public final void registerBucketEmpty(){
		// Id 8; the mirror of bucket fill, with rollback reading the earlier block from miscdata.
		token.registerAction(new String[]{"watchfox_bucket_empty", "wf_bucket_empty", "bucket_empty"},
		                     (byte)8, true,
		                     new EventTranslator(){
			                     @Override @Nullable public String translate(@NotNull SimpleEvent actionevent){
				                     return actionevent.player + " emptied a " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype);
			                     }
		                     }, new SimpleRollbackAgent(){
			                     @Override public String[] getBlacklist(){
				                     return getBlockEvents();
			                     }

			                     // Preview and rollback give the same block; both convert miscdata
			                     // afresh on each call.
			                     @Override @NotNull public SimpleBlock previewRollback(@NotNull SimpleEvent actionevent){
				                     return APIUtil.convertByteArrayToSimpleBlock(actionevent.miscdata);
			                     }

			                     @Override @NotNull public SimpleBlock rollback(@NotNull SimpleEvent actionevent){
				                     return APIUtil.convertByteArrayToSimpleBlock(actionevent.miscdata);
			                     }

			                     // Replay maps 326 to type 9 and 327 to type 11 with metadata 0;
			                     // other item types give null.
			                     @Override @Nullable public SimpleBlock replay(@NotNull SimpleEvent actionevent){
				                     switch (actionevent.itemtype){
					                     case 326 : return new SimpleBlock(9, (byte)0);
					                     case 327 : return new SimpleBlock(11, (byte)0);
				                     }
				                     return null;
			                     }
		                     });

		registerBucketEmptyListener();
	}
	protected abstract void registerBucketEmptyListener();

	public final void registerEntityBreak(){
		// Id 10 with no rollback agent, so these events are listed but not restored; nine aliases
		// cover entity, vehicle and painting breaks.
		token.registerAction(new String[]{"watchfox_entity_break", "wf_entity_break", "entity_break",
		                                  "watchfox_vehicle_break", "wf_vehicle_break", "vehicle_break",
		                                  "watchfox_painting_break", "wf_painting_break", "painting_break"},
		                     (byte)10, false,
		                     new EventTranslator(){
			                     @Override @Nullable public String translate(@NotNull SimpleEvent actionevent){
				                     // Type 321 is worded as a painting and 389 as an item frame;
				                     // anything else uses the material name with no metadata.
				                     if (actionevent.itemtype == 321){
					                     if (actionevent.player.equals("environment"))
						                     return "A painting:" + actionevent.itemmeta + " broke";
					                     else return actionevent.player + " broke a painting:" + actionevent.itemmeta;
				                     } else if (actionevent.itemtype == 389){
					                     // Item-frame layout: bytes 0-3 an int printed as is,
					                     // bytes 4-7 a material id, bytes 8-9 a short printed
					                     // after a colon, then one 8-byte pair per enchantment (id
					                     // int, level int). Empty miscdata means a bare frame.
					                     byte[] bytes = actionevent.miscdata;
					                     String iframetxt;
					                     if (bytes.length == 0)
						                     iframetxt = "itemframe";
					                     else {
						                     StringBuilder iframebuilder = new StringBuilder("itemframe containing ");
						                     IntUnion union = new IntUnion(bytes[0], bytes[1], bytes[2], bytes[3]);
						                     iframebuilder.append(union.getInt()).append(' ');
						                     union = new IntUnion(bytes[4], bytes[5], bytes[6], bytes[7]);
						                     iframebuilder.append(WatchFox.instance.interfacer.getMaterial(union.getInt())).append(':');
						                     union = new IntUnion((byte)0, (byte)0, bytes[8], bytes[9]);
						                     iframebuilder.append(union.getShort2());
						                     // Steps 8 bytes from index 10; a 26-byte array gives
						                     // two enchantments at 10 and 18. A tail shorter than
						                     // 8 bytes would read past the end.
						                     for (int i = 10;i < bytes.length;i += 8){
							                     union = new IntUnion(bytes[i], bytes[i + 1], bytes[i + 2], bytes[i + 3]);
							                     iframebuilder.append(' ').append(WatchFox.instance.interfacer.getEnchantmentName(union.getInt()))
									                     .append(':');
							                     union = new IntUnion(bytes[i + 4], bytes[i + 5], bytes[i + 6], bytes[i + 7]);
							                     iframebuilder.append(union.getInt());
						                     }
						                     iframetxt = iframebuilder.toString();
					                     }
					                     if (actionevent.player.equals("environment"))
						                     return "An " + iframetxt + " broke";
					                     else return actionevent.player + " broke an " + iframetxt;
				                     } else {
					                     if (actionevent.player.equals("environment"))
						                     return "A " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + " broke";
					                     else return actionevent.player + " broke a " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype);
				                     }
			                     }
		                     });

		registerEntityBreakListener();
	}
	protected abstract void registerEntityBreakListener();

	public final void registerEntityPlace(){
		// Id 11, no rollback agent, with the same 321 painting special case as entity break.
		token.registerAction(new String[]{"watchfox_entity_place", "wf_entity_place", "entity_place",
		                                  "watchfox_vehicle_place", "wf_vehicle_place", "vehicle_place",
		                                  "watchfox_painting_place", "wf_painting_place", "painting_place"},
		                     (byte)11, false,
		                     new EventTranslator(){
			                     @Override @Nullable public String translate(@NotNull SimpleEvent actionevent){
				                     if (actionevent.itemtype == 321){
					                     return actionevent.player + " placed a painting:" + actionevent.itemmeta;
				                     } else {
					                     return actionevent.player + " placed a " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype);
				                     }
			                     }
		                     });

		registerEntityPlaceListener();
	}
	protected abstract void registerEntityPlaceListener();

	public final void registerSignChange(){
		// Id 12; rollback and replay are done by subclass tasks, since sign text is not a block
		// change.
		token.registerAction(new String[]{"watchfox_sign_change", "wf_sign_change", "sign_change"},
		                     (byte)12, false,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     // The limit of -1 keeps trailing empty strings, so blank
				                     // lines at the end still leave indexes 4 to 7 present. The
				                     // string needs at least seven separators.
				                     String[] split = Util.NULL_PATTERN.split(actionevent.getMiscAsString(), -1);
				                     return actionevent.player + " set sign text to " + split[4] + " || " + split[5] + " || " + split[6] + " || "
				                                + split[7];
			                     }
		                     }, new RollbackAgent(){
			                     @Override public String[] getBlacklist(){
				                     return getBlockEvents();
			                     }

			                     @Override
			                     @Nullable
			                     public SimpleBlock previewRollback(SimpleEvent actionevent, TaskingRollbackManager mgr){
				                     return null;
			                     }

			                     @Override
			                     @Nullable
			                     public SimpleBlock rollback(SimpleEvent actionevent, @NotNull TaskingRollbackManager mgr){
				                     // The work is left to the subclass runnable; returning null
				                     // means this agent writes no block itself.
				                     mgr.addTask(getRollbackSignChanger(actionevent));
				                     return null;
			                     }

			                     @Override
			                     @Nullable
			                     public SimpleBlock replay(SimpleEvent actionevent, @NotNull TaskingRollbackManager mgr){
				                     // Same pattern as rollback, with the replay runnable.
				                     mgr.addTask(getReplaySignChanger(actionevent));
				                     return null;
			                     }

			                     @Override public void doPreRun(StoppableRollbackManager mgr){}

			                     @Override public void doPostRun(RollbackManager mgr){}
		                     });
		registerSignChangeListener();
	}
	protected abstract void registerSignChangeListener();

	public final void registerPlayerInteract(){
		// Id 13. miscdata is either empty (itemtype is the block used), an item-frame record when
		// itemtype is 389, or an encoded earlier block.
		token.registerAction(new String[]{"watchfox_player_interact", "wf_player_interact", "player_interact", "interact"},
		                     (byte)13, false,
		                     new EventTranslator(){
			                     @Override @Nullable public String translate(@NotNull SimpleEvent actionevent){
				                     // With empty miscdata the item type itself picks the wording;
				                     // 389 reads its rotation from itemmeta.
				                     if (actionevent.miscdata.length == 0){
					                     switch (actionevent.itemtype){
						                     case 46: return actionevent.player + " ignited TNT";
						                     case 2: return actionevent.player + " used bonemeal on grass";
						                     case 389: return actionevent.player + " interacted with an item frame, setting the rotation to: " + WatchFox.instance.interfacer.getRotationName(actionevent.itemmeta);
					                     }
					                     return actionevent.player + " interacted with a " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':' + actionevent.itemmeta;
				                     } else {
					                     // Same byte layout as the item-frame text in entity
					                     // break, minus the leading words; bytes 0-9 must be
					                     // present.
					                     if (actionevent.itemtype == 389) {
						                     byte[] bytes = actionevent.miscdata;
						                     StringBuilder iframebuilder = new StringBuilder();
						                     IntUnion union = new IntUnion(bytes[0], bytes[1], bytes[2], bytes[3]);
						                     iframebuilder.append(union.getInt()).append(' ');
						                     union = new IntUnion(bytes[4], bytes[5], bytes[6], bytes[7]);
						                     iframebuilder.append(WatchFox.instance.interfacer.getMaterial(union.getInt())).append(':');
						                     union = new IntUnion((byte) 0, (byte) 0, bytes[8], bytes[9]);
						                     iframebuilder.append(union.getShort2());
						                     for (int i = 10; i < bytes.length; i += 8) {
							                     union = new IntUnion(bytes[i], bytes[i + 1], bytes[i + 2], bytes[i + 3]);
							                     iframebuilder.append(' ').append(WatchFox.instance.interfacer.getEnchantmentName(union.getInt()))
									                     .append(':');
							                     union = new IntUnion(bytes[i + 4], bytes[i + 5], bytes[i + 6], bytes[i + 7]);
							                     iframebuilder.append(union.getInt());
						                     }
						                     return actionevent.player + " interacted with an item frame, setting the rotation to: " + WatchFox.instance.interfacer.getRotationName(actionevent.itemmeta) + " with item: " + iframebuilder;
					                     }
					                     // For other types the earlier block in miscdata, not
					                     // itemtype, decides between the TNT, bonemeal and generic
					                     // wordings.
					                     SimpleBlock tempblock = APIUtil.convertByteArrayToSimpleBlock(actionevent.miscdata);
					                     switch (tempblock.type){
						                     case 46: return actionevent.player + " ignited TNT";
						                     case 2: return actionevent.player + " used bonemeal on grass";
					                     }
					                     return actionevent.player + " interacted with a " + WatchFox.instance.interfacer.getMaterial(tempblock.type) + ':'
					                            + tempblock.metadata;
				                     }
			                     }
		                     }, new RollbackAgent(){
			                     @Override public String[] getBlacklist(){
				                     return getBlockEvents();
			                     }

			                     @Override
			                     @Nullable
			                     public SimpleBlock previewRollback(@NotNull SimpleEvent actionevent, @NotNull TaskingRollbackManager mgr){
				                     // Empty miscdata or an item frame means no earlier block was
				                     // stored, so there is nothing to show.
				                     if (actionevent.miscdata.length == 0 || actionevent.itemtype == 389){
					                     return null;
				                     } else
					                     return APIUtil.convertByteArrayToSimpleBlock(actionevent.miscdata);
			                     }

			                     @Override
			                     @Nullable
			                     public SimpleBlock rollback(@NotNull SimpleEvent actionevent, @NotNull TaskingRollbackManager mgr){
				                     // Same guard as preview; otherwise the stored block is
				                     // restored and, if its type is in blockstoupdate, an updater
				                     // task is queued.
				                     if (actionevent.miscdata.length == 0 || actionevent.itemtype == 389){
					                     return null;
				                     } else {
					                     SimpleBlock tempblock = APIUtil.convertByteArrayToSimpleBlock(actionevent.miscdata);
					                     if (blockstoupdate.contains(tempblock.type))
						                     mgr.addTask(getBlockUpdater(actionevent.world, actionevent.x, actionevent.y, actionevent.z, tempblock.type, tempblock.metadata));
					                     return tempblock;
				                     }
			                     }

			                     @Override
			                     @Nullable
			                     public SimpleBlock replay(@NotNull SimpleEvent actionevent, @NotNull TaskingRollbackManager mgr){
				                     // Item frames are skipped on replay; other events write the
				                     // event's own block back.
				                     if (actionevent.itemtype == 389){
					                     return null;
				                     } else {
					                     if (blockstoupdate.contains(actionevent.itemtype))
						                     mgr.addTask(getBlockUpdater(actionevent.world, actionevent.x, actionevent.y, actionevent.z, actionevent.itemtype, actionevent.itemmeta));
					                     return actionevent.getSimpleBlock();
				                     }
			                     }

			                     @Override public void doPreRun(StoppableRollbackManager mgr){}

			                     @Override public void doPostRun(RollbackManager mgr){}
		                     });
		registerPlayerInteractListener();
	}
	protected abstract void registerPlayerInteractListener();

	public final void registerPlayerJoin(){
		// Id 20; the translator prints miscdata as text after "joined from".
		token.registerAction(new String[]{"watchfox_player_join", "wf_player_join", "player_join", "join"},
		                     (byte)20, false,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     return actionevent.player + " joined from " + actionevent.getMiscAsString();
			                     }
		                     });
		registerPlayerJoinListener();
	}
	protected abstract void registerPlayerJoinListener();

	public final void registerPlayerQuit(){
		// Id 21; the quit line uses only the player name and ignores miscdata.
		token.registerAction(new String[]{"watchfox_player_quit", "wf_player_quit", "player_quit", "quit"},
		                     (byte)21, false,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     return actionevent.player + " quit";
			                     }
		                     });
		registerPlayerQuitListener();
	}
	protected abstract void registerPlayerQuitListener();

	public final void registerPlayerChat(){
		// Id 22; miscdata is the chat text, shown after ">".
		token.registerAction(new String[]{"watchfox_player_chat", "wf_player_chat", "player_chat", "chat"},
		                     (byte)22, false,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     return actionevent.player + " said >" + actionevent.getMiscAsString();
			                     }
		                     });
		registerPlayerChatListener();
	}
	protected abstract void registerPlayerChatListener();

	public final void registerPlayerCommand(){
		// Id 23; miscdata is the command line, shown after ">".
		token.registerAction(new String[]{"watchfox_player_command", "wf_player_command", "player_command", "command"},
		                     (byte)23, false,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     return actionevent.player + " ran >" + actionevent.getMiscAsString();
			                     }
		                     });
		registerPlayerCommandListener();
	}
	protected abstract void registerPlayerCommandListener();

	public final void registerPlayerTeleport(){
		// Id 24; miscdata is three 4-byte ints and one world byte, 13 bytes in all.
		token.registerAction(new String[]{"watchfox_player_teleport", "wf_player_teleport", "player_teleport", "teleport"},
		                     (byte)24, false,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     byte[] pos = actionevent.miscdata;
				                     IntUnion x = new IntUnion(pos[0], pos[1], pos[2], pos[3]);
				                     IntUnion y = new IntUnion(pos[4], pos[5], pos[6], pos[7]);
				                     IntUnion z = new IntUnion(pos[8], pos[9], pos[10], pos[11]);
				                     // Coordinates are kept in tenths and divided by 10.0 for
				                     // display, e.g. a stored 1234 prints as 123.4. Byte 12 is a
				                     // world index resolved by the database helper.
				                     return actionevent.player + " teleported to (" + x.getInt() / 10.0 + ',' + y.getInt() / 10.0 + ','
				                            + z.getInt() / 10.0 + ") in \"" + WatchFox.instance.db.helper.getWorldName(pos[12]) + '"';
			                     }
		                     });
		registerPlayerTeleportListener();
	}
	protected abstract void registerPlayerTeleportListener();

	public final void registerItemDrop(){
		// Id 25; the same byte layout as container transactions, read by this translator.
		token.registerAction(new String[]{"watchfox_item_drop", "wf_item_drop", "item_drop"},
		                     (byte)25, false,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     byte[] dropdata = actionevent.miscdata;
				                     IntUnion iu = new IntUnion(dropdata[0], dropdata[1], dropdata[2], dropdata[3]);
				                     // A 4-byte array holds only the count, and itemmeta is shown
				                     // as the damage.
				                     if (dropdata.length == 4){
					                     return actionevent.player + " dropped " + iu.getInt() + ' '
					                            + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':' + actionevent.itemmeta;
				                     }
				                     // Longer arrays put the damage's high byte at index 4, joined
				                     // with itemmeta as the low byte, e.g. bytes 1 and 44 give
				                     // 300.
				                     short damage = new IntUnion((byte)0, (byte)0, dropdata[4], actionevent.itemmeta).getShort2();
				                     StringBuilder enchantdata = new StringBuilder();
				                     // Enchantment pairs start at index 5 and take 8 bytes each: a
				                     // 4-byte id and a 4-byte level.
				                     for (int i = 5;i < dropdata.length;i += 8){
					                     enchantdata.append(' ').append(WatchFox.instance.interfacer.getEnchantmentName(new IntUnion(dropdata[i], dropdata[i + 1], dropdata[i + 2], dropdata[i + 3]).getInt())).append(':').append(new IntUnion(dropdata[i + 4], dropdata[i + 5], dropdata[i + 6], dropdata[i + 7]).getInt());
				                     }
				                     return actionevent.player + " dropped " + iu.getInt() + ' '
				                            + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':' + damage + enchantdata;
			                     }
		                     });
		registerItemDropListener();
	}
	protected abstract void registerItemDropListener();

	public final void registerItemPickup(){
		// Id 26; decoded exactly like item drop, so a change to one layout must be made in both.
		token.registerAction(new String[]{"watchfox_item_pickup", "wf_item_pickup", "item_pickup"},
		                     (byte)26, false,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     byte[] pickupdata = actionevent.miscdata;
				                     IntUnion iu = new IntUnion(pickupdata[0], pickupdata[1], pickupdata[2], pickupdata[3]);
				                     if (pickupdata.length == 4){
					                     return actionevent.player + " picked up " + iu.getInt() + ' '
					                            + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':' + actionevent.itemmeta;
				                     }
				                     short damage = new IntUnion((byte)0, (byte)0, pickupdata[4], actionevent.itemmeta).getShort2();
				                     StringBuilder enchantdata = new StringBuilder();
				                     for (int i = 5;i < pickupdata.length;i += 8){
					                     enchantdata.append(' ').append(WatchFox.instance.interfacer.getEnchantmentName(new IntUnion(pickupdata[i], pickupdata[i + 1], pickupdata[i + 2], pickupdata[i + 3]).getInt())).append(':').append(new IntUnion(pickupdata[i + 4], pickupdata[i + 5], pickupdata[i + 6], pickupdata[i + 7]).getInt());
				                     }
				                     return actionevent.player + " picked up " + iu.getInt() + ' '
				                                + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':' + damage + enchantdata;
			                     }
		                     });
		registerItemPickupListener();
	}
	protected abstract void registerItemPickupListener();

	public final void registerPlayerKill(){
		// Id 27; the victim text is stored in miscdata.
		token.registerAction(new String[]{"watchfox_player_kill", "wf_player_kill", "player_kill", "kill"},
		                     (byte)27, false,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     return actionevent.player + " killed " + actionevent.getMiscAsString();
			                     }
		                     });
		registerPlayerKillListener();
	}
	protected abstract void registerPlayerKillListener();

	public final void registerPlayerSlain(){
		// Id 28; the killer text is stored in miscdata.
		token.registerAction(new String[]{"watchfox_player_slain", "wf_player_slain", "player_slain", "slain"},
		                     (byte)28, false,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     return actionevent.player + " was slain by " + actionevent.getMiscAsString();
			                     }
		                     });
		registerPlayerSlainListener();
	}
	protected abstract void registerPlayerSlainListener();

	public final void registerContainerTransaction(){
		// Id 30, the same id logContainerTransactions writes, so its events are decoded here.
		token.registerAction(new String[]{"watchfox_container_transaction", "wf_container_transaction",
		                                  "container_transaction"},
		                     (byte)30, false,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     byte[] miscdata = actionevent.miscdata;
				                     // Bytes 0-3 are the signed net change; positive values get a
				                     // "+", so a net of 3 reads "+3" and -3 reads "-3".
				                     int quantity = new IntUnion(miscdata[0], miscdata[1], miscdata[2], miscdata[3]).getInt();
				                     if (miscdata.length == 4){
					                     return actionevent.player + ": " + (quantity > 0?"+":"") + quantity + ' ' + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':' + actionevent.itemmeta + " to container";
				                     }
				                     // Damage and enchantments are decoded as in containerItem;
				                     // the two must stay in step.
				                     short damage = new IntUnion((byte)0, (byte)0, miscdata[4], actionevent.itemmeta).getShort2();
				                     StringBuilder enchantdata = new StringBuilder();
				                     for (int i = 5;i < miscdata.length;i += 8){
					                     enchantdata.append(' ').append(WatchFox.instance.interfacer.getEnchantmentName(new IntUnion(miscdata[i], miscdata[i + 1], miscdata[i + 2], miscdata[i + 3]).getInt())).append(':').append(new IntUnion(miscdata[i + 4], miscdata[i + 5], miscdata[i + 6], miscdata[i + 7]).getInt());
				                     }
				                     return actionevent.player + ": " + (quantity > 0?"+":"") + quantity + ' ' + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':' + damage + enchantdata + " to container";
			                     }
		                     }, new RollbackAgent(){
			                     @NotNull
			                     @Override
			                     public String[] getBlacklist(){
				                     // An empty blacklist, unlike the block agents, which share
				                     // getBlockEvents.
				                     return new String[0];
			                     }

			                     @Override
			                     @Nullable
			                     public SimpleBlock previewRollback(@NotNull final SimpleEvent actionevent, @NotNull final TaskingRollbackManager mgr){
				                     // Preview does not touch the world: it queues a task that
				                     // records the change in the initiator's chest inventory,
				                     // which the /wf chest command can list.
				                     byte[] miscdata = actionevent.miscdata;
				                     final int quantity = new IntUnion(miscdata[0], miscdata[1], miscdata[2], miscdata[3]).getInt();
				                     final EnchantedDamagedItem item = containerItem(actionevent);
				                     mgr.addTask(new Runnable(){
					                     public void run(){
						                     // If doPreRun stopped the run, or nothing was
						                     // installed for this initiator, the task does
						                     // nothing.
						                     SimpleInventory chestcrap = WatchFox.instance.uimanager.getChestCrapInventory(mgr.getInitiator());
						                     if (chestcrap == null)
							                     return;
						                     chestcrap.add(item, quantity);
					                     }
				                     });
				                     return null;
			                     }

			                     @Override
			                     @Nullable
			                     public SimpleBlock rollback(SimpleEvent actionevent, @NotNull TaskingRollbackManager mgr){
				                     // The initiator's name goes to the subclass runnable so it
				                     // can act on that player's behalf.
				                     mgr.addTask(getRollbackContainerTransaction(actionevent, mgr.getInitiator()));
				                     return null;
			                     }

			                     @Override
			                     @Nullable
			                     public SimpleBlock replay(SimpleEvent actionevent, @NotNull TaskingRollbackManager mgr){
				                     // Replay mirrors rollback with the subclass's replay
				                     // runnable.
				                     mgr.addTask(getReplayContainerTransaction(actionevent, mgr.getInitiator()));
				                     return null;
			                     }

			                     // Runs before any event of this action is handled; leftover
			                     // inventory from an earlier run stops this one so the two cannot
			                     // mix.
			                     @Override public void doPreRun(@NotNull StoppableRollbackManager mgr){
				                     if (WatchFox.instance.uimanager.getChestCrapInventory(mgr.getInitiator()) != null){
					                     mgr.stopRollback("you have residual chest-rollback data in your session. Please use /wf chest to take care of it.");
					                     return;
				                     }
				                     // Installs a fresh holder that the preview tasks and subclass
				                     // runnables fill during the run.
				                     WatchFox.instance.uimanager.putChestCrap(mgr.getInitiator(), new UIManager.ChestCrap());
			                     }

			                     // After the run the holder is removed if empty; otherwise it
			                     // stays and the initiator is told to finish with /wf chest.
			                     @Override public void doPostRun(@NotNull RollbackManager mgr){
				                     SimpleInventory chestcrap = WatchFox.instance.uimanager.getChestCrapInventory(mgr.getInitiator());
				                     if (chestcrap != null){
					                     // isEmpty looks only at map keys, so an entry whose
					                     // quantities summed to zero still counts as left over.
					                     if (chestcrap.isEmpty())
						                     WatchFox.instance.uimanager.putChestCrap(mgr.getInitiator(), null);
					                     else WatchFox.instance.interfacer.sendMessage(mgr.getInitiator(), ChatFormatChars.YELLOW + "There are chest transactions that could not be completely rolled back. Please use" + " /wf chest to finish the rollback process. If this was a rollback preview, all" + " transactions are listed there.");
				                     }
			                     }
		                     });

		registerContainerTransactionListener();
	}

	protected abstract void registerContainerTransactionListener();

	/**
	 * The item of a container transaction event. miscdata holds the quantity in 4 bytes; a longer
	 * one holds the damage's high byte (itemmeta is its low byte) and then the enchantments.
	 */
	@NotNull
	public static EnchantedDamagedItem containerItem(@NotNull SimpleEvent actionevent){
		// Returns id, damage and enchantments as one key comparable with SimpleInventory entries.
		byte[] miscdata = actionevent.miscdata;
		if (miscdata.length == 4)
			return new EnchantedDamagedItem(actionevent.itemtype, actionevent.itemmeta, new int[0]);
		// Same damage rebuild as the translators: miscdata[4] is the high byte and itemmeta the
		// low byte.
		short damage = new IntUnion((byte)0, (byte)0, miscdata[4], actionevent.itemmeta).getShort2();
		// Each 8-byte pair yields two ints, so the array length is twice the pair count: a 21-byte
		// array gives (21-5)/4 = 4 ints, two enchantments.
		int[] enchantdata = new int[(miscdata.length - 5) / 4];
		// enc moves two slots per pair, so the result alternates enchantment id and level.
		for (int i = 5, enc = 0;i < miscdata.length;i += 8, enc += 2){
			enchantdata[enc] = new IntUnion(miscdata[i], miscdata[i + 1], miscdata[i + 2], miscdata[i + 3]).getInt();
			enchantdata[enc + 1] = new IntUnion(miscdata[i + 4], miscdata[i + 5], miscdata[i + 6], miscdata[i + 7]).getInt();
		}
		return new EnchantedDamagedItem(actionevent.itemtype, damage, enchantdata);
	}

	public final void registerPistonExtend(){
		// Id 40; the blacklist adds the retract action to the block events.
		token.registerAction(new String[]{"watchfox_piston_extend", "wf_piston_extend", "piston_extend"},
		                     (byte)40, false,
		                     new EventTranslator(){
			                     @Override @NotNull public String translate(@NotNull SimpleEvent actionevent){
				                     return "A piston extended";
			                     }
		                     }, new SimpleRollbackAgent(){
			                     // Adding the opposite piston action keeps extend and retract
			                     // entries from being treated as conflicts with each other.
			                     @Override public String[] getBlacklist(){
				                     return APIUtil.concat(getBlockEvents(), new String[]{"watchfox_piston_retract"});
			                     }

			                     @Override @Nullable public SimpleBlock previewRollback(SimpleEvent actionevent){
				                     // Only events with empty miscdata name the piston block
				                     // itself; with any miscdata there is nothing to restore.
				                     if (actionevent.miscdata.length == 0)
					                     return actionevent.getSimpleBlock();
				                     return null;
			                     }

			                     @Override @Nullable public SimpleBlock rollback(SimpleEvent actionevent){
				                     if (actionevent.miscdata.length == 0)
					                     return actionevent.getSimpleBlock();
				                     return null;
			                     }

			                     @Override @Nullable public SimpleBlock replay(SimpleEvent actionevent){
				                     if (actionevent.miscdata.length == 0)
					                     return new SimpleBlock(actionevent.itemtype, (byte)(actionevent.itemmeta | 0x8));
				                     return null;
			                     }
		                     });
		registerPistonExtendListener();
	}

	protected abstract void registerPistonExtendListener();

	public final void registerPistonRetract(){
		// Id 41; the blacklist adds the extend action.
		token.registerAction(new String[]{"watchfox_piston_retract", "wf_piston_retract", "piston_retract"},
		                     (byte)41, false,
		                     new EventTranslator(){
			                     @NotNull
			                     @Override
			                     public String translate(SimpleEvent actionevent){
				                     return "A piston retracted";
			                     }
		                     }, new SimpleRollbackAgent(){
			                     @Override public String[] getBlacklist(){
				                     return APIUtil.concat(getBlockEvents(), new String[]{"watchfox_piston_extend"});
			                     }

			                     @Override @Nullable public SimpleBlock previewRollback(SimpleEvent actionevent){
				                     if (actionevent.miscdata.length == 0)
					                     return actionevent.getSimpleBlock();
				                     return null;
			                     }

			                     @Override @Nullable public SimpleBlock rollback(SimpleEvent actionevent){
				                     if (actionevent.miscdata.length == 0)
					                     return actionevent.getSimpleBlock();
				                     return null;
			                     }

			                     @Override @Nullable public SimpleBlock replay(SimpleEvent actionevent){
				                     if (actionevent.miscdata.length == 0)
					                     return new SimpleBlock(actionevent.itemtype, (byte)(actionevent.itemmeta & 0x7));
				                     return null;
			                     }
		                     });
		registerPistonRetractListener();
	}

	protected abstract void registerPistonRetractListener();

	/**
	 * This registers the action with the blockbreak agent. miscdata holds the block after the push,
	 * which blockbreak replays.
	 */
	public final void registerBlockPush(){
		// Id 42, shared with break, burn, explode and fade through the blockbreak agent.
		token.registerAction(new String[]{"watchfox_block_push", "wf_block_push", "block_push"},
		                     (byte)42, true,
		                     new EventTranslator(){
			                     @Override public String translate(SimpleEvent actionevent){
				                     // The translator shows the event's type and metadata first,
				                     // then the block decoded from miscdata.
				                     SimpleBlock tempblock = APIUtil.convertByteArrayToSimpleBlock(actionevent.miscdata);
				                     return "A piston changed a " + WatchFox.instance.interfacer.getMaterial(actionevent.itemtype) + ':' + actionevent.itemmeta + " to a " + WatchFox.instance.interfacer.getMaterial(tempblock.type) + ':' + tempblock.metadata;
			                     }
		                     }, blockbreak);
		registerBlockPushListener();
	}

	protected abstract void registerBlockPushListener();


	/**
	 * The subclass task that restores a sign's earlier text; queued by the sign agent's rollback.
	 */
	@NotNull
	protected abstract Runnable getRollbackSignChanger(SimpleEvent actionevent);

	/**
	 * The subclass task that writes a sign's logged text again on replay.
	 */
	@NotNull
	protected abstract Runnable getReplaySignChanger(SimpleEvent actionevent);

	/**
	 * The subclass task that undoes one logged container change for the named initiator.
	 */
	@NotNull
	protected abstract Runnable getRollbackContainerTransaction(SimpleEvent actionevent, String player);

	/**
	 * The subclass task that applies one logged container change again for the named initiator.
	 */
	@NotNull
	protected abstract Runnable getReplayContainerTransaction(SimpleEvent actionevent, String player);

	/**
	 * Queued by blockbreak rollback for type 52 instead of a block updater.
	 */
	@NotNull
	protected abstract Runnable getRollbackSpawnerChanger(SimpleEvent actionevent);

	/**
	 * Queued when a restored or replayed block's type is in blockstoupdate.
	 */
	@NotNull
	protected abstract Runnable getBlockUpdater(String world, int x, int y, int z, int blockid, byte metadata);

	/**
	 * Writes one id-30 event per item in the tracker's net inventory, encoding miscdata the way
	 * the container translator and containerItem read it.
	 */
	public void logContainerTransactions(String actor, @NotNull ContainerTransactionData ctd){
		IntUnion temp;
		for (Map.Entry<EnchantedDamagedItem, Integer> item:ctd.inv.stacks.entrySet()){
			// The net quantity as four bytes, which always form miscdata bytes 0-3.
			temp = new IntUnion(item.getValue());
			// Ids below 256 get only the 4-byte quantity, with the damage cast to a byte as
			// itemmeta. Enchantments are not written for them.
			if (item.getKey().id < 256)
				token.logEvent(ctd.world, ctd.x, ctd.y, ctd.z,
				               (byte)30, actor, item.getKey().id, (byte)item.getKey().damage,
				               temp.getBytes());
			else {
				IntUnion damage = new IntUnion(item.getKey().damage);
				// For higher ids the damage is split: its third byte goes to index 4 and its
				// fourth becomes itemmeta, the same places containerItem reads back.
				byte[] miscdata = new byte[]{temp.getByte1(), temp.getByte2(), temp.getByte3(), temp.getByte4(),
				                             damage.getByte3()};
				// enchants holds id and level in turn, so one 8-byte block is added per pair; one
				// enchantment makes a 13-byte array.
				for (int i = 0;i < item.getKey().enchants.length;i += 2){
					byte[] enchanttemp = new byte[8];
					temp = new IntUnion(item.getKey().enchants[i]);
					enchanttemp[0] = temp.getByte1();
					enchanttemp[1] = temp.getByte2();
					enchanttemp[2] = temp.getByte3();
					enchanttemp[3] = temp.getByte4();
					temp = new IntUnion(item.getKey().enchants[i + 1]);
					enchanttemp[4] = temp.getByte1();
					enchanttemp[5] = temp.getByte2();
					enchanttemp[6] = temp.getByte3();
					enchanttemp[7] = temp.getByte4();
					// concat builds a new array per pair instead of resizing, so miscdata grows by
					// 8 bytes each time.
					miscdata = APIUtil.concat(miscdata, enchanttemp);
				}
				token.logEvent(ctd.world, ctd.x, ctd.y, ctd.z, (byte)30, actor,
				               item.getKey().id, damage.getByte4(), miscdata);
			}
		}
	}

	/**
	 * An immutable x, y, z triple with value equality, usable as a hash key.
	 */
	public static class BasicCoord {
		public final int x;
		public final int y;
		public final int z;

		public BasicCoord(int x, int y, int z){
			this.x = x;
			this.y = y;
			this.z = z;
		}

		@Override public boolean equals(Object o){
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			BasicCoord that = (BasicCoord)o;

			return x == that.x && y == that.y && z == that.z;
		}

		/**
		 * Combines the three coordinates with the usual 31 multiplier; equal coordinates give
		 * equal hashes.
		 */
		@Override public int hashCode(){
			int result = x;
			result = 31 * result + y;
			result = 31 * result + z;
			return result;
		}
	}

	/**
	 * The key type of SimpleInventory: two stacks merge only when id, damage and every enchantment
	 * match.
	 */
	public static final class EnchantedDamagedItem {

		public final int id;
		public final short damage;
		/**
		 * Flat pairs of enchantment id then level, as built by containerItem. The array is stored
		 * without a copy, so changing it after the item is used as a map key would change its
		 * hash.
		 */
		public final int[] enchants;

		public EnchantedDamagedItem(int id, short damage, int[] enchants){
			this.id = id;
			this.damage = damage;
			this.enchants = enchants;
		}

		@Override public boolean equals(Object o){
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			EnchantedDamagedItem that = (EnchantedDamagedItem)o;

			// Enchantments are compared by content with Arrays.equals, so two items decoded
			// separately from the same bytes are equal.
			return damage == that.damage && id == that.id && Arrays.equals(enchants, that.enchants);
		}

		@Override public int hashCode(){
			int result = id;
			result = 31 * result + damage;
			// Uses Arrays.hashCode for the same reason equals uses Arrays.equals.
			result = 31 * result + Arrays.hashCode(enchants);
			return result;
		}
	}

	/**
	 * One open container session: the position and the inventory snapshot taken at start, replaced
	 * on finish by the net change.
	 */
	public static final class ContainerTransactionData {
		public final String world;
		public final int x;
		public final int y;
		public final int z;
		/**
		 * Holds the starting snapshot until finish, then the result of difference.
		 */
		SimpleInventory inv;

		public ContainerTransactionData(String world, int x, int y, int z, SimpleInventory chest){
			this.world = world;
			this.x = x;
			this.y = y;
			this.z = z;
			this.inv = chest;
		}

		/**
		 * Must be given the inventory as it is at close; afterwards inv holds close minus start
		 * per item.
		 */
		public void finish(@NotNull SimpleInventory chest){
			inv = difference(inv, chest);
		}

		@NotNull
		public static SimpleInventory difference(@NotNull SimpleInventory one, @NotNull SimpleInventory two){
			SimpleInventory toreturn = new SimpleInventory();
			int oneval;
			int twoval;
			HashSet<EnchantedDamagedItem> items = new HashSet<>();
			items.addAll(one.stacks.keySet());
			items.addAll(two.stacks.keySet());
			for (EnchantedDamagedItem item:items){
				if (one.stacks.containsKey(item))
					oneval = one.stacks.get(item);
				else oneval = 0;
				if (two.stacks.containsKey(item))
					twoval = two.stacks.get(item);
				else twoval = 0;
				// Zero differences are dropped, e.g. 5 before and 5 after leaves no entry, while 5
				// before and 2 after stores -3.
				if (twoval - oneval != 0)
					toreturn.stacks.put(item, twoval - oneval);
			}
			return toreturn;
		}
	}

	/**
	 * Inner so finish can call logContainerTransactions on the enclosing logger. It keeps one open
	 * session per player name.
	 */
	public abstract class stateTracker {

		/**
		 * A Hashtable, so each single get, put or remove is synchronized on its own.
		 */
		public final Hashtable<String, ContainerTransactionData> data = new Hashtable<>();

		public final void start(String player,
		                        String world,
		                        int x,
		                        int y,
		                        int z,
		                        SimpleInventory chestinv){
			// A player with an unfinished session has it closed through the subclass finish before
			// the new snapshot replaces it.
			if (data.containsKey(player))
				finish(player);
			data.put(player, new ContainerTransactionData(world, x, y, z, chestinv));
		}

		public abstract void finish(String player);

		/**
		 * Does nothing if the player has no open session. Otherwise it computes the net change,
		 * logs it and removes the entry.
		 */
		public final void finish(String player, @NotNull SimpleInventory chestinv){
			if (!data.containsKey(player))
				return;
			data.get(player).finish(chestinv);
			// Logging has to happen before the remove, because it reads the entry being removed.
			logContainerTransactions(player, data.get(player));
			data.remove(player);
		}

		/**
		 * Closes every open session through the subclass finish.
		 */
		public final void flush(){
			// A copy of the keys, since finish removes each entry as it goes.
			for (String player:new HashSet<>(data.keySet())){
				finish(player);
			}
		}
	}

	/**
	 * A multiset of items with signed counts, used for snapshots, net changes and rollback
	 * leftovers.
	 */
	public static final class SimpleInventory {
		public final HashMap<EnchantedDamagedItem, Integer> stacks = new HashMap<>();

		/**
		 * Adds to any existing count, so quantities can go negative. Entries that sum to zero stay
		 * in the map.
		 */
		public void add(EnchantedDamagedItem item, int quantity){
			if (stacks.containsKey(item))
				stacks.put(item, quantity + stacks.get(item));
			else stacks.put(item, quantity);
		}

		public boolean isEmpty(){
			return stacks.isEmpty();
		}

		@NotNull
		public SimpleInventory getInverse(){
			SimpleInventory toreturn = new SimpleInventory();
			for (Map.Entry<EnchantedDamagedItem, Integer> stack:stacks.entrySet()){
				toreturn.add(stack.getKey(), -stack.getValue());
			}
			return toreturn;
		}
	}
}
