/* Stand-in for the Bukkit API's org.bukkit.block.Sign. */
package org.bukkit.block;

public interface Sign extends BlockState {
	String[] getLines();

	void setLine(int index, String line);
}
