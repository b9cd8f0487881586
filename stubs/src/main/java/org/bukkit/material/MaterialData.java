/* Stand-in for the Bukkit API's org.bukkit.material.MaterialData: a type id with its data byte. */
package org.bukkit.material;

import org.bukkit.Material;

public class MaterialData implements Cloneable {
	private final int type;
	private byte data;

	public MaterialData(int type, byte data) {
		this.type = type;
		this.data = data;
	}

	public byte getData() {
		return data;
	}

	public Material getItemType() {
		return Material.getMaterial(type);
	}

	@Override
	public MaterialData clone() {
		return new MaterialData(type, data);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MaterialData && ((MaterialData) obj).type == type && ((MaterialData) obj).data == data;
	}

	@Override
	public int hashCode() {
		return type << 8 ^ data;
	}

	@Override
	public String toString() {
		return getItemType() + "(" + data + ")";
	}
}
