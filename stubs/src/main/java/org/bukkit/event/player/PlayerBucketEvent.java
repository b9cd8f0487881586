/* Stand-in for the Bukkit API's org.bukkit.event.player.PlayerBucketEvent. */
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
	private boolean cancel;

	@Override
	public boolean isCancelled() {
		return cancel;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancel = cancel;
	}

	private ItemStack itemStack;
	private final Block blockClicked;
	private final BlockFace blockFace;
	private final Material bucket;

	public PlayerBucketEvent(final Player who, final Block blockClicked, final BlockFace blockFace, final Material bucket, final ItemStack itemInHand) {
		super(who);
		this.blockClicked = blockClicked;
		this.blockFace = blockFace;
		this.itemStack = itemInHand;
		this.bucket = bucket;
	}

	public Material getBucket() {
		return bucket;
	}

	/**
	 * What the player holds after the event.
	 */
	public ItemStack getItemStack() {
		return itemStack;
	}

	public Block getBlockClicked() {
		return blockClicked;
	}

	public BlockFace getBlockFace() {
		return blockFace;
	}
}
