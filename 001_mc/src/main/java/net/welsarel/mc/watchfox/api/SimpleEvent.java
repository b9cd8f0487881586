package net.welsarel.mc.watchfox.api;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One logged event as WatchFox hands it to plugins. World, plugin and player are given by name.
 *
 */
public abstract class SimpleEvent {
	/**
	 * The world by name, as are plugin and player.
	 */
	public final String world;
	public final int x;
	/**
	 * The y coordinate, 0 to 255.
	 */
	public final int y;
	public final int z;
	/**
	 * The event code the plugin registered the action under.
	 */
	public final byte eventtype;
	public final String plugin;
	public final String player;
	/**
	 * When the event happened, in milliseconds since the epoch.
	 */
	public final long time;
	/**
	 * itemtype and itemmeta are the pair getSimpleBlock returns.
	 */
	public final int itemtype;
	public final byte itemmeta;
	/**
	 * Additional data of the event, as the plugin logged it. The array is stored as given.
	 */
	public final byte[] miscdata;
	
	public SimpleEvent(String world, int x, int y, int z, byte eventtype, String plugin, String player, long time, int itemtype, byte itemmeta, byte[] miscdata) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		this.eventtype = eventtype;
		this.plugin = plugin;
		this.player = player;
		this.time = time;
		this.itemtype = itemtype;
		this.itemmeta = itemmeta;
		// The array is not copied, so a later change to the caller's array shows through here.
		this.miscdata = miscdata;
	}
	
	/**
	 * Returns the block given by this event's item type and meta.
	 * 
	 * @return A {@link SimpleBlock} of itemtype and itemmeta.
	 */
	@NotNull
	public SimpleBlock getSimpleBlock() {
		// A new SimpleBlock on each call, built from the fields at that moment.
		return new SimpleBlock(itemtype, itemmeta);
	}
	
	/**
	 * Decodes the miscdata as UTF-8 text, the encoding the String form of logEvent stores.
	 * 
	 * @return The miscdata as a String.
	 */
	@NotNull
	public String getMiscAsString() {
		// Bytes that are not valid UTF-8 become replacement characters. An empty miscdata gives
		// the empty string.
		return new String(miscdata, StandardCharsets.UTF_8);
	}
	
	/**
	 * Returns the primary name of this event's action.
	 * 
	 * @return The primary action name, or NULL if the action is unknown.
	 */
	@Nullable
	public abstract String getPrimaryEventName();
	
	/**
	 * Returns this event in human-readable form, as its plugin's {@link EventTranslator} gives it.
	 * 
	 * @return The description, or NULL if there is no translator or it failed.
	 */
	@Nullable
	public abstract String getEventDescription();
}
