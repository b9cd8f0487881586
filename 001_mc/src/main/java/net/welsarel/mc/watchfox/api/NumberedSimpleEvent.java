package net.welsarel.mc.watchfox.api;

/**
 * A {@link SimpleEvent} together with its unique number in the WatchFox database.
 *
 */
public abstract class NumberedSimpleEvent extends SimpleEvent {
	/**
	 * The event's number. Later events have higher numbers.
	 */
	public final int number;
	
	/**
	 * The number is kept beside the event fields; everything else goes to SimpleEvent unchanged.
	 */
	public NumberedSimpleEvent(int number, String world, int x, int y, int z, byte eventtype, String plugin, String player, long time, int itemtype, byte itemmeta, byte[] miscdata) {
		super(world, x, y, z, eventtype, plugin, player, time, itemtype, itemmeta, miscdata);
		this.number = number;
	}
}
