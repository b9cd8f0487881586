package net.welsarel.mc.watchfox.api;

/**
 * This interface allows developers to register their plugins and stop handlers.
 *
 */
public interface WatchFoxInterface {
	/**
	 * This method is required to register your pluginname.
	 * 
	 * @param pluginname A unique pluginname.
	 * @return The {@link PluginToken} of your plugin.
	 * @throws NullPointerException 		If the parameter pluginname is NULL.
	 * @throws IllegalStateException 		If WatchFox isn't in a state to accept registrations.
	 * @throws ServerNotPremiumException 	If the server isn't authenticated.
	 */
	PluginToken registerPlugin(String pluginname) throws ServerNotPremiumException, NullPointerException, IllegalStateException;
	
	/**
	 * This method registers a Runnable object to be executed when WatchFox is stopping.
	 * 
	 * @param stopHandler An instance of java.lang.Runnable that should be executed when WatchFox is about to be disabled.
	 * @throws NullPointerException 		If the runnable is NULL.
	 * @throws IllegalStateException		If WatchFox isn't in a state to accept registrations.
	 * @throws ServerNotPremiumException 	If the server isn't authenticated.
	 */
	void registerStopHandler(Runnable stopHandler) throws ServerNotPremiumException, NullPointerException, IllegalStateException;
}
