/* Stand-in for the Bukkit API's org.bukkit.entity.Player: an online player; what is sent to them is printed. */
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
	@Override
	String getName();

	String getDisplayName();

	InetSocketAddress getAddress();

	boolean isSneaking();

	void setSneaking(boolean sneak);

	/**
	 * A change shown to this player only; the world keeps its block.
	 */
	void sendBlockChange(Location loc, int material, byte data);
}
