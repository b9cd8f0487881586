/* Part of the stand-in server: Bukkit inventories held in memory (containers, double chests, players). Stored stacks
 * are copies of what is put in; getItem gives the stored stack itself, as Bukkit's live inventories do. */
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements Inventory {
	private final String name;
	private final ItemStack[][] parts;
	private final Supplier<? extends InventoryHolder> holder;

	StandInInventory(String name, int size, Supplier<? extends InventoryHolder> holder) {
		this(name, holder, new ItemStack[size]);
	}

	private StandInInventory(String name, Supplier<? extends InventoryHolder> holder, ItemStack[]... parts) {
		this.name = name;
		this.holder = holder;
		this.parts = parts;
	}

	/**
	 * The slots of a container block type; 0 for a block that is not one.
	 */
	static int containerSize(int type) {
		switch (type) {
		case 54:
		case 146:
			return 27;
		case 23:
		case 158:
			return 9;
		case 61:
		case 62:
			return 3;
		case 117:
			return 4;
		case 154:
			return 5;
		default:
			return 0;
		}
	}

	static String containerName(int type) {
		return Material.getMaterial(type).name().toLowerCase().replace('_', ' ');
	}

	private ItemStack[] part(int[] index) {
		for (ItemStack[] part : parts) {
			if (index[0] < part.length) {
				return part;
			}
			index[0] -= part.length;
		}
		throw new ArrayIndexOutOfBoundsException("slot out of range");
	}

	@Override
	public int getSize() {
		int size = 0;
		for (ItemStack[] part : parts) {
			size += part.length;
		}
		return size;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ItemStack getItem(int index) {
		int[] i = { index };
		return part(i)[i[0]];
	}

	@Override
	public void setItem(int index, ItemStack item) {
		int[] i = { index };
		part(i)[i[0]] = item == null || item.getTypeId() == 0 || item.getAmount() <= 0 ? null : item.clone();
	}

	@Override
	public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
		HashMap<Integer, ItemStack> leftover = new HashMap<>();
		for (int n = 0; n < items.length; n++) {
			ItemStack item = items[n];
			int left = item.getAmount();
			int max = item.getMaxStackSize();
			for (int slot = 0; slot < getSize() && left > 0; slot++) {
				ItemStack stack = getItem(slot);
				if (stack != null && stack.isSimilar(item) && stack.getAmount() < max) {
					int put = Math.min(left, max - stack.getAmount());
					stack.setAmount(stack.getAmount() + put);
					left -= put;
				}
			}
			for (int slot = 0; slot < getSize() && left > 0; slot++) {
				if (getItem(slot) == null) {
					ItemStack stack = item.clone();
					stack.setAmount(Math.min(left, max));
					setItem(slot, stack);
					left -= stack.getAmount();
				}
			}
			if (left > 0) {
				ItemStack rest = item.clone();
				rest.setAmount(left);
				leftover.put(n, rest);
			}
		}
		return leftover;
	}

	@Override
	public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
		HashMap<Integer, ItemStack> leftover = new HashMap<>();
		for (int n = 0; n < items.length; n++) {
			ItemStack item = items[n];
			int left = item.getAmount();
			for (int slot = 0; slot < getSize() && left > 0; slot++) {
				ItemStack stack = getItem(slot);
				if (stack != null && stack.isSimilar(item)) {
					int take = Math.min(left, stack.getAmount());
					stack.setAmount(stack.getAmount() - take);
					left -= take;
					if (stack.getAmount() == 0) {
						setItem(slot, null);
					}
				}
			}
			if (left > 0) {
				ItemStack rest = item.clone();
				rest.setAmount(left);
				leftover.put(n, rest);
			}
		}
		return leftover;
	}

	@Override
	public ItemStack[] getContents() {
		ItemStack[] contents = new ItemStack[getSize()];
		for (int slot = 0; slot < contents.length; slot++) {
			contents[slot] = getItem(slot);
		}
		return contents;
	}

	@Override
	public void clear() {
		for (ItemStack[] part : parts) {
			Arrays.fill(part, null);
		}
	}

	@Override
	public InventoryHolder getHolder() {
		return holder.get();
	}

	@Override
	public Iterator<ItemStack> iterator() {
		return Arrays.asList(getContents()).iterator();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append(" [");
		for (int slot = 0; slot < getSize(); slot++) {
			ItemStack stack = getItem(slot);
			if (stack != null) {
				sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ", ").append(slot).append('=')
						.append(StandInVerbs.item(stack));
			}
		}
		return sb.append(']').toString();
	}

	/**
	 * Two chests' slots as one inventory, the left side's first.
	 */
	static final class DoubleChest extends StandInInventory implements DoubleChestInventory {
		private final Inventory left;
		private final Inventory right;

		DoubleChest(Inventory left, Inventory right) {
			super("large chest", null, ((StandInInventory) left).parts[0], ((StandInInventory) right).parts[0]);
			this.left = left;
			this.right = right;
		}

		@Override
		public Inventory getLeftSide() {
			return left;
		}

		@Override
		public Inventory getRightSide() {
			return right;
		}

		@Override
		public org.bukkit.block.DoubleChest getHolder() {
			return new org.bukkit.block.DoubleChest(this);
		}
	}

	/**
	 * A player's 36 slots; the item in hand is slot 0.
	 */
	static final class Player extends StandInInventory implements PlayerInventory {
		private final HumanEntity owner;

		Player(HumanEntity owner) {
			super("player", 36, null);
			this.owner = owner;
		}

		@Override
		public ItemStack getItemInHand() {
			ItemStack hand = getItem(getHeldItemSlot());
			return hand == null ? new ItemStack(0, 0) : hand;
		}

		@Override
		public void setItemInHand(ItemStack stack) {
			setItem(getHeldItemSlot(), stack);
		}

		@Override
		public int getHeldItemSlot() {
			// Always 0, so slot 0 is always the hand; a real player's held slot is the selected
			// hotbar slot, from 0 to 8.
			return 0;
		}

		@Override
		public HumanEntity getHolder() {
			return owner;
		}
	}
}
