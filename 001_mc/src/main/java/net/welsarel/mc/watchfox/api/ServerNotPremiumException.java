package net.welsarel.mc.watchfox.api;

/**
 * ServerNotPremiumException is thrown when an action cannot proceed because
 * the server is not premium.
 *
 */
public class ServerNotPremiumException extends Exception {
	/**
	 * Fixed so that serialized forms stay compatible while the class has no fields.
	 */
	private static final long serialVersionUID = 1L;
}
