package net.welsarel.mc.watchfox.api;

import org.jetbrains.annotations.Nullable;

/**
 * The result of a search. On success errors is NULL; on failure results is NULL and errors holds the messages.
 *
 */
public abstract class SimpleSearchResult {
	@Nullable
	public final NumberedSimpleEvent[] results;
	@Nullable
	public final String[] errors;
	
	/**
	 * Both arrays are kept as given, not copied. The caller decides which one is NULL.
	 */
	public SimpleSearchResult(@Nullable NumberedSimpleEvent[] results, @Nullable String[] errors) {
		this.results = results;
		this.errors = errors;
	}
}
