/* Stand-in for the Bukkit API's org.bukkit.Art: the painting motives and their ids. */
package org.bukkit;

public enum Art {
	KEBAB, AZTEC, ALBAN, AZTEC2, BOMB, PLANT, WASTELAND, POOL, COURBET, SEA, SUNSET, CREEBET, WANDERER, GRAHAM, MATCH,
	BUST, STAGE, VOID, SKULL_AND_ROSES, FIGHTERS, POINTER, PIGSCENE, BURNINGSKULL, SKELETON, DONKEYKONG;

	public int getId() {
		return ordinal();
	}

	/**
	 * A null name gives null here, while Bukkit rejects it.
	 */
	public static Art getByName(String name) {
		for (Art art : values()) {
			if (art.name().equalsIgnoreCase(name)) {
				return art;
			}
		}
		return null;
	}
}
