package net.welsarel.mc.watchfox.api;

/**
 * You can receive an instance of this class by using an instance of {@link WatchFoxInterface}. You can register your custom {@link EventTranslator}s and log events by using this class.
 *
 */
public interface PluginToken {
	/**
	 * A plugin is allowed to register ONE or more events using this method.
	 * 
	 * @param miscdataformat The format of the miscdata field for your events. Use {@link AbstractEventTranslator} to get a description of what exactly is requested by this parameter.
	 * @param eventCode Your event's code which will be used in the rollback manager to identify your event.
	 * @param translator An implementation of {@link EventTranslator} which correctly decodes an event's miscdata to a human-readable format.
	 * @throws NullPointerException When a required parameter is NULL.
	 * 
	 * @return TRUE if your registration succeeded.
	 */
	boolean registerAction(String[] miscdataformat, byte eventCode, EventTranslator translator) throws NullPointerException;
	
	/**
	 * A plugin is allowed to register ONE or more events using this method.
	 * This variant accepts an additional layer of interfaces for automatic rollback management.
	 * 
	 * @param miscdataformat The format of the miscdata field for your events. Use {@link AbstractEventTranslator} to get a description of what exactly is requested by this parameter.
	 * @param eventCode Your event's code which will be used in the rollback manager to identify your event.
	 * @param translator An implementation of {@link EventTranslator} which correctly decodes an event's miscdata to a human-readable format.
	 * @param agent An implementation of {@link RollbackAgent} which offers callback methods for WatchFox to require a rollback of one of your events.
	 * @throws NullPointerException When a required parameter is NULL.
	 * 
	 * @return TRUE if your registration succeeded.
	 */
	boolean registerAction(String[] miscdataformat, byte eventCode, EventTranslator translator, RollbackAgent agent) throws NullPointerException;
	
	/**
	 * A plugin is allowed to log events using this method. Each event specifies its own plugin and eventcode.
	 * 
	 * @param timestampNow A timestamp to specify when the event happened.
	 * @param x A x-coordinate to specify where the event happened.
	 * @param y A y-coordinate to specify where the event happened.
	 * @param z A z-coordinate to specify where the event happened.
	 * @param world A world-ID to specify where the event happened.
	 * @param playername The nickname of the player who initiated this event.
	 * @param pluginID A plugin-ID specifying a registered plugin.
	 * @param event A unique event number. Must be registered prior to usage using {@link #registerAction(String[], byte, EventTranslator)}.
	 * @param miscdata Additional infos about this event.
	 * @throws NullPointerException When a required parameter is NULL.
	 */
	void logEvent(String timestampNow, int x, int y, int z, byte world, String playername, int pluginID, byte event, String miscdata) throws NullPointerException;
}
