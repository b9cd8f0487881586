package net.welsarel.mc.watchfox.api;

/**
 * You can receive an instance of this class by using an instance of {@link WatchFoxInterface}. You can register your custom {@link EventTranslator}s and log events by using this class.
 *
 */
public interface PluginToken {
	/**
	 * A plugin is allowed to register ONE or more events using this method.
	 * 
	 * @param names The names of your action; the first free one becomes its primary name.
	 * @param eventCode Your event's code which will be used in the rollback manager to identify your event.
	 * @param isBlockEvent Whether your action changes blocks, so that it is listed among the block events.
	 * @param translator An implementation of {@link EventTranslator} which correctly decodes an event's miscdata to a human-readable format.
	 * @throws NullPointerException When a required parameter is NULL.
	 * @throws IllegalStateException When WatchFox has been stopped.
	 * 
	 * @return TRUE if your registration succeeded.
	 */
	boolean registerAction(String[] names, byte eventCode, boolean isBlockEvent, EventTranslator translator) throws NullPointerException, IllegalStateException;
	
	/**
	 * A plugin is allowed to register ONE or more events using this method.
	 * This variant accepts an additional layer of interfaces for automatic rollback management.
	 * 
	 * @param names The names of your action; the first free one becomes its primary name.
	 * @param eventCode Your event's code which will be used in the rollback manager to identify your event.
	 * @param isBlockEvent Whether your action changes blocks, so that it is listed among the block events.
	 * @param translator An implementation of {@link EventTranslator} which correctly decodes an event's miscdata to a human-readable format.
	 * @param agent An implementation of {@link RollbackAgent} which offers callback methods for WatchFox to require a rollback of one of your events.
	 * @throws NullPointerException When a required parameter is NULL.
	 * @throws IllegalStateException When WatchFox has been stopped.
	 * 
	 * @return TRUE if your registration succeeded.
	 */
	boolean registerAction(String[] names, byte eventCode, boolean isBlockEvent, EventTranslator translator, RollbackAgent agent) throws NullPointerException, IllegalStateException;
	
	/**
	 * A plugin is allowed to log events using this method. Each event is stamped with the current time.
	 * 
	 * @param world The name of the world where the event happened.
	 * @param x A x-coordinate to specify where the event happened.
	 * @param y A y-coordinate to specify where the event happened, 0 to 255.
	 * @param z A z-coordinate to specify where the event happened.
	 * @param eventCode Your event's code. Must be registered prior to usage using {@link #registerAction(String[], byte, boolean, EventTranslator)}.
	 * @param player The nickname of the player who initiated this event.
	 * @param itemtype The type of the block or item of this event.
	 * @param itemmeta The metadata of the block or item of this event.
	 * @param miscdata Additional infos about this event, at most 65535 bytes.
	 * @throws NullPointerException When a required parameter is NULL.
	 * @throws IllegalArgumentException When y or the length of miscdata is out of range.
	 * @throws IllegalStateException When WatchFox has been stopped.
	 */
	void logEvent(String world, int x, int y, int z, byte eventCode, String player, int itemtype, byte itemmeta, byte[] miscdata) throws IllegalArgumentException, NullPointerException, IllegalStateException;
	
	/**
	 * Logs an event without miscdata, as {@link #logEvent(String, int, int, int, byte, String, int, byte, byte[])} does.
	 */
	void logEvent(String world, int x, int y, int z, byte eventCode, String player, int itemtype, byte itemmeta) throws IllegalArgumentException, NullPointerException, IllegalStateException;
	
	/**
	 * Logs an event with text as miscdata, stored as UTF-8, as {@link #logEvent(String, int, int, int, byte, String, int, byte, byte[])} does.
	 */
	void logEvent(String world, int x, int y, int z, byte eventCode, String player, int itemtype, byte itemmeta, String miscdata) throws IllegalArgumentException, NullPointerException, IllegalStateException;
}
