package net.welsarel.mc.asyncblockevents;

/**
 * A block position; TrackLogic keeps the cells a track shape points to as these.
 */
public class Coordinate {

	/**
	 * The fields are final, so a Coordinate never changes once it is built.
	 */
	public final int x;
	public final int y;
	public final int z;

	public Coordinate(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
