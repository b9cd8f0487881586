package net.welsarel.mc.watchfox.api;

/**
 * Turns an event of your plugin into a human-readable description, mostly by decoding its miscdata.
 *
 */
public interface EventTranslator {
	/**
	 * Describes an event specified by a {@link SimpleEvent}.
	 * 
	 * @param event An event of one of your registered actions.
	 * 
	 * @return The description of the event.
	 */
	public String translate(SimpleEvent event);
}
