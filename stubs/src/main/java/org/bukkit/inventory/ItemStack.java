/* Stand-in for the Bukkit API's org.bukkit.inventory.ItemStack: type id, amount, durability (the data of a block
 * item) and enchantments. */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.material.MaterialData;

public class ItemStack implements Cloneable {
	private int type;
	private int amount;
	private short durability;
	private Map<Enchantment, Integer> enchantments = new HashMap<>();

	public ItemStack(int type) {
		this(type, 1);
	}

	public ItemStack(Material type) {
		this(type.getId(), 1);
	}

	public ItemStack(int type, int amount) {
		this(type, amount, (short) 0);
	}

	public ItemStack(int type, int amount, short damage) {
		this.type = type;
		this.amount = amount;
		this.durability = damage;
	}

	/**
	 * A null stack throws NullPointerException here; Bukkit rejects it with
	 * IllegalArgumentException.
	 */
	public ItemStack(ItemStack stack) {
		this(stack.type, stack.amount, stack.durability);
		enchantments.putAll(stack.enchantments);
	}

	public int getTypeId() {
		return type;
	}

	public Material getType() {
		return Material.getMaterial(type);
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public short getDurability() {
		return durability;
	}

	public void setDurability(short durability) {
		this.durability = durability;
	}

	/**
	 * The type with the durability's low byte as data.
	 */
	public MaterialData getData() {
		return new MaterialData(type, (byte) durability);
	}

	/**
	 * A type id with no Material gives 64 in this stub, unlike Bukkit, which answers -1.
	 */
	public int getMaxStackSize() {
		Material material = getType();
		return material == null ? 64 : material.getMaxStackSize();
	}

	public void addUnsafeEnchantment(Enchantment ench, int level) {
		enchantments.put(ench, level);
	}

	/**
	 * Same type, durability and enchantments; the amount is not compared.
	 */
	public boolean isSimilar(ItemStack stack) {
		return stack != null && stack.type == type && stack.durability == durability
				&& stack.enchantments.equals(enchantments);
	}

	@Override
	public ItemStack clone() {
		return new ItemStack(this);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ItemStack && isSimilar((ItemStack) obj) && ((ItemStack) obj).amount == amount;
	}

	@Override
	public int hashCode() {
		return ((31 + type) * 31 + amount) * 31 + durability + enchantments.hashCode();
	}

	@Override
	public String toString() {
		return "ItemStack{" + getType() + " x " + amount + (durability != 0 ? ", damage " + durability : "")
				+ (enchantments.isEmpty() ? "" : ", " + enchantments) + "}";
	}
}
