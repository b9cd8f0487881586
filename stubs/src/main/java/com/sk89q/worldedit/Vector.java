/* Stand-in for WorldEdit's com.sk89q.worldedit.Vector: a point of three coordinates. */
package com.sk89q.worldedit;

public class Vector {
	protected final double x;
	protected final double y;
	protected final double z;

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector(int x, int y, int z) {
		this((double) x, (double) y, (double) z);
	}

	public int getBlockX() {
		return (int) Math.round(x);
	}

	public int getBlockY() {
		return (int) Math.round(y);
	}

	public int getBlockZ() {
		return (int) Math.round(z);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Vector && ((Vector) obj).x == x && ((Vector) obj).y == y && ((Vector) obj).z == z;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(x, y, z);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
