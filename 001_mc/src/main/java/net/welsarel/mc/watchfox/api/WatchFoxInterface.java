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
	 */
	PluginToken registerPlugin(String pluginname) throws NullPointerException, IllegalStateException;
	
	/**
	 * This method registers a Runnable object to be executed when WatchFox is stopping.
	 * 
	 * @param stopHandler An instance of java.lang.Runnable that should be executed when WatchFox is about to be disabled.
	 * @throws NullPointerException 		If the runnable is NULL.
	 * @throws IllegalStateException		If WatchFox isn't in a state to accept registrations.
	 */
	void registerStopHandler(Runnable stopHandler) throws NullPointerException, IllegalStateException;
	
	/**
	 * Searches the WatchFox database with the parameters of the search command. Must not be called from the server's main thread.
	 * 
	 * @param parameters The search parameters, separated by spaces, as typed after /wf search.
	 * @return The {@link SimpleSearchResult} of the search.
	 * @throws NullPointerException 		If the parameters are NULL.
	 * @throws IllegalStateException		If WatchFox has been stopped.
	 * @throws RuntimeException 			If called from the server's main thread.
	 */
	SimpleSearchResult search(String parameters) throws NullPointerException, IllegalStateException;
	
	/**
	 * Searches the WatchFox database as the given player would, see {@link #search(String)}.
	 * 
	 * @param parameters The search parameters, separated by spaces, as typed after /wf search.
	 * @param player The player the search is done for, or NULL.
	 * @return The {@link SimpleSearchResult} of the search.
	 * @throws NullPointerException 		If the parameters are NULL.
	 * @throws IllegalStateException		If WatchFox has been stopped.
	 * @throws RuntimeException 			If called from the server's main thread.
	 */
	SimpleSearchResult search(String parameters, String player) throws NullPointerException, IllegalStateException;
	
	/**
	 * Searches the WatchFox database for the N newest matching events, see {@link #search(String)}.
	 * 
	 * @param N The number of events wanted.
	 * @param parameters The search parameters, separated by spaces, as typed after /wf search.
	 * @return The {@link SimpleSearchResult} of the search.
	 * @throws NullPointerException 		If the parameters are NULL.
	 * @throws IllegalStateException		If WatchFox has been stopped.
	 * @throws RuntimeException 			If called from the server's main thread.
	 */
	SimpleSearchResult searchN(int N, String parameters) throws NullPointerException, IllegalStateException;
	
	/**
	 * Searches the WatchFox database for the N newest matching events as the given player would, see {@link #search(String)}.
	 * 
	 * @param N The number of events wanted.
	 * @param parameters The search parameters, separated by spaces, as typed after /wf search.
	 * @param player The player the search is done for, or NULL.
	 * @return The {@link SimpleSearchResult} of the search.
	 * @throws NullPointerException 		If the parameters are NULL.
	 * @throws IllegalStateException		If WatchFox has been stopped.
	 * @throws RuntimeException 			If called from the server's main thread.
	 */
	SimpleSearchResult searchN(int N, String parameters, String player) throws NullPointerException, IllegalStateException;
	
	/**
	 * @return The primary names of all registered actions that change blocks.
	 * @throws IllegalStateException		If WatchFox has been stopped.
	 */
	String[] getBlockEvents() throws IllegalStateException;
	
	/**
	 * @return The primary names of all registered actions.
	 * @throws IllegalStateException		If WatchFox has been stopped.
	 */
	String[] getPrimaryEvents() throws IllegalStateException;
	
	/**
	 * @return The names of all plugins known to the WatchFox database.
	 * @throws IllegalStateException		If WatchFox has been stopped.
	 */
	String[] getPlugins() throws IllegalStateException;
	
	/**
	 * @return The names of all players known to the WatchFox database, in lowercase.
	 * @throws IllegalStateException		If WatchFox has been stopped.
	 */
	String[] getPlayers() throws IllegalStateException;
	
	/**
	 * Registers a listener that is told of every event stored in the WatchFox database.
	 * 
	 * @param listener The {@link WatchFoxListener} to register.
	 * @throws NullPointerException 		If the listener is NULL.
	 * @throws IllegalStateException		If WatchFox has been stopped.
	 */
	void registerWatchFoxListener(WatchFoxListener listener) throws NullPointerException, IllegalStateException;
	
	/**
	 * Unregisters a listener registered by {@link #registerWatchFoxListener(WatchFoxListener)}.
	 * 
	 * @param listener The {@link WatchFoxListener} to unregister.
	 * @return FALSE if the listener was not registered.
	 * @throws NullPointerException 		If the listener is NULL.
	 * @throws IllegalStateException		If WatchFox has been stopped.
	 */
	boolean unregisterWatchFoxListener(WatchFoxListener listener) throws NullPointerException, IllegalStateException;
	
	/**
	 * Receives every event stored in the WatchFox database, in a worker thread.
	 */
	public static interface WatchFoxListener {
		/**
		 * @param event The event just stored.
		 */
		void onLogEvent(NumberedSimpleEvent event);
	}
}
