/*
 * Recomputes a track block's shape data from the track blocks around it, then reshapes the
 * neighbours that connect to it. The constructor reads the block's data and fills list with the
 * two coordinates that shape points to. update decides which horizontal sides can bind and picks a
 * new value. It then refills list and, when writing, calls calculateAndSetData on each neighbour
 * that accepts this track. Lookups are fuzzy: a track one block above or below the given spot also
 * counts. Each lookup builds a fresh TrackLogic from the world, so instances share only the blocks
 * themselves.
 */
package net.welsarel.mc.asyncblockevents;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.block.Block;

public class TrackLogic {

	private final World world;
	private final int x;
	private final int y;
	private final int z;
	/**
	 * For ids 27, 28 and 157, bit 0x08 is kept apart and only the low three bits carry shape;
	 * these never receive curve values 6 to 9.
	 */
	private final boolean isSpecialRail;
	/**
	 * Coordinates this track links to, rewritten in place by reduceListToNeighbors and
	 * calculateAndSetData.
	 */
	private final List<Coordinate> list;
	private final Block block;

	public TrackLogic(Block trackblock, World world, int x, int y, int z) {
		this.block = trackblock;
		this.list = new ArrayList<Coordinate>();
		
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		
		byte data = block.getData();

		this.isSpecialRail = trackblock.getTypeId() == 27 || trackblock.getTypeId() == 28 || trackblock.getTypeId() == 157;
		if(isSpecialRail) {
			// Strips bit 0x08, for example 0x0B becomes 0x03.
			data &= 0x07;
		}
		
		addNeighborCoordsByData(data);
		
	}
	
	/**
	 * Each value 0 to 9 yields two ends; values 2 to 5 raise one end by one block. Any other value
	 * leaves list empty.
	 */
	private void addNeighborCoordsByData(byte data) {
		list.clear();
		if(data == 0x00) {
			list.add(new Coordinate(x, y, z-1));
			list.add(new Coordinate(x, y, z+1));
		}
		else
		if(data == 0x01) {
			list.add(new Coordinate(x-1, y, z));
			list.add(new Coordinate(x+1, y, z));
		}
		else
		if(data == 0x02) {
			list.add(new Coordinate(x-1, y, z));
			// For example, data 2 links (x-1,y,z) and (x+1,y+1,z).
			list.add(new Coordinate(x+1, y+1, z));
		}
		else
		if(data == 0x03) {
			list.add(new Coordinate(x-1, y+1, z));
			list.add(new Coordinate(x+1, y, z));
		}
		else
		if(data == 0x04) {
			list.add(new Coordinate(x, y+1, z-1));
			list.add(new Coordinate(x, y, z+1));
		}
		else
		if(data == 0x05) {
			list.add(new Coordinate(x, y, z-1));
			list.add(new Coordinate(x, y+1, z+1));
		}
		else
		if(data == 0x06) {
			list.add(new Coordinate(x+1, y, z));
			list.add(new Coordinate(x, y, z+1));
		}
		else
		if(data == 0x07) {
			list.add(new Coordinate(x-1, y, z));
			list.add(new Coordinate(x, y, z+1));
		}
		else
		if(data == 0x08) {
			list.add(new Coordinate(x-1, y, z));
			list.add(new Coordinate(x, y, z-1));
		}
		else
		if(data == 0x09) {
			list.add(new Coordinate(x+1, y, z));
			list.add(new Coordinate(x, y, z-1));
		}
	}
	
	/**
	 * Keeps only ends whose fuzzy track lists this one back, replacing each with the position
	 * actually found, which may differ in y. The i-- after remove stops the entry that shifted
	 * into slot i from being skipped.
	 */
	private void reduceListToNeighbors() {
		for (int i = 0; i < list.size(); i++) {
			TrackLogic tracklogic = getFuzzyTracklogic(list.get(i));
			if(tracklogic != null && tracklogic.listContainsTracklogic(this)) {
				list.set(i, new Coordinate(tracklogic.x, tracklogic.y, tracklogic.z));
			}
			else {
				list.remove(i--);
			}
		}
	}
	
	/**
	 * Tries the same height, then one up, then one down, and returns the first hit, or null if
	 * none.
	 */
	private TrackLogic getFuzzyTracklogic(Coordinate coordinate) {
		if(isBlockTrack(world, coordinate.x, coordinate.y, coordinate.z))
			return new TrackLogic(world.getBlockAt(coordinate.x, coordinate.y, coordinate.z), world, coordinate.x, coordinate.y, coordinate.z);
		else
		if(isBlockTrack(world, coordinate.x, coordinate.y+1, coordinate.z))
			return new TrackLogic(world.getBlockAt(coordinate.x, coordinate.y+1, coordinate.z), world, coordinate.x, coordinate.y+1, coordinate.z);
		else
		if(isBlockTrack(world, coordinate.x, coordinate.y-1, coordinate.z))
			return new TrackLogic(world.getBlockAt(coordinate.x, coordinate.y-1, coordinate.z), world, coordinate.x, coordinate.y-1, coordinate.z);
		return null;
	}
	
	/**
	 * Compares x and z only, so a link recorded at another height still matches.
	 */
	private boolean listContainsTracklogic(TrackLogic tracklogic) {
		for (Coordinate coordinate : list) {
			if(coordinate.x == tracklogic.x && coordinate.z == tracklogic.z)
				return true;
		}
		return false;
	}

	private boolean listContainsFuzzyCoord(int fuzzyX, int fuzzyY, int fuzzyZ) {
		for (Coordinate coordinate : list) {
			if(coordinate.x == fuzzyX && coordinate.z == fuzzyZ)
				return true;
		}
		return false;
	}

	/**
	 * True when the other track links back, or when its reduced list does not hold exactly two
	 * ends, so it has a free end.
	 */
	private boolean listContainsOrTrackNonlinear(TrackLogic tracklogic) {
		if(listContainsTracklogic(tracklogic))
			return true;
		if(list.size() != 2)
			return true;
		return false;
	}
	
	/**
	 * Appends the caller's position, so list can hold three ends before the shape is derived from
	 * the four sides.
	 */
	private void calculateAndSetData(TrackLogic tracklogic) {

		list.add(new Coordinate(tracklogic.x, tracklogic.y, tracklogic.z));
		
		boolean upperTrack = listContainsFuzzyCoord(x, y, z-1);
		boolean lowerTrack = listContainsFuzzyCoord(x, y, z+1);
		boolean leftTrack = listContainsFuzzyCoord(x-1, y, z);
		boolean rightTrack = listContainsFuzzyCoord(x+1, y, z);
		
		byte data = -1;
		if(upperTrack || lowerTrack)
			data = 0;
		if(leftTrack || rightTrack)
			data = 1;
		if(!isSpecialRail) {
			if(lowerTrack && rightTrack && !upperTrack && !leftTrack)
				data = 6;
			if(lowerTrack && leftTrack && !upperTrack && !rightTrack)
				data = 7;
			if(upperTrack && leftTrack && !lowerTrack && !rightTrack)
				data = 8;
			if(upperTrack && rightTrack && !lowerTrack && !leftTrack)
				data = 9;
		}
		
		// When a raised track sits at both z-1 and z+1, the later check wins and data becomes 5.
		if(data == 0) {
			if (isBlockTrack(world, x, y+1, z-1)) {
				data = 4;
			}
			if (isBlockTrack(world, x, y+1, z+1)) {
				data = 5;
			}
		}
		if(data == 1) {
			if (isBlockTrack(world, x+1, y+1, z)) {
				data = 2;
			}
			if (isBlockTrack(world, x-1, y+1, z)) {
				data = 3;
			}
		}

		// When no side matched, -1 falls back to 0.
		if(data < 0)
			data = 0x00;
		
		if(isSpecialRail) {
			// Keeps the stored 0x08 bit and ORs in the new shape.
			data = (byte) ((block.getData() & 0x08) | data);
		}

		block.setData(data);
	}
	
	/**
	 * A side binds when a track is found there and, after reducing its list, it links back to this
	 * track or does not have exactly two ends.
	 */
	private boolean isCoordBindable(int fx, int fy, int fz) {
		TrackLogic tracklogic = getFuzzyTracklogic(new Coordinate(fx, fy, fz));
		if(tracklogic == null)
			return false;
		
		tracklogic.reduceListToNeighbors();
		return tracklogic.listContainsOrTrackNonlinear(this);
	}

	public void update(boolean indirectlyPowered, boolean force) {
		boolean upperTrack = isCoordBindable(x, y, z-1);
		boolean lowerTrack = isCoordBindable(x, y, z+1);
		boolean leftTrack = isCoordBindable(x-1, y, z);
		boolean rightTrack = isCoordBindable(x+1, y, z);
		
		byte data = -1;
		// This first pass picks a straight shape only when all neighbours lie on one axis, and a
		// curve only for exactly two perpendicular sides.
		if((upperTrack || lowerTrack) && !leftTrack && !rightTrack)
			data = 0;
		if((leftTrack || rightTrack) && !upperTrack && !lowerTrack)
			data = 1;
		if(!isSpecialRail) {
			if(lowerTrack && rightTrack && !upperTrack && !leftTrack)
				data = 6;
			if(lowerTrack && leftTrack && !upperTrack && !rightTrack)
				data = 7;
			if(upperTrack && leftTrack && !lowerTrack && !rightTrack)
				data = 8;
			if(upperTrack && rightTrack && !lowerTrack && !leftTrack)
				data = 9;
		}
		
		// With three or four sides, the last matching assignment wins, so order matters. With all
		// four sides, the powered order ends on 8 and the other order ends on 6. With upper, left
		// and right, they give 8 and 9.
		if(data == -1) {
			if(upperTrack || lowerTrack)
				data = 0;
			if(leftTrack || rightTrack)
				data = 1;
			if(!isSpecialRail) {
				if(indirectlyPowered) {
					if(lowerTrack && rightTrack)
						data = 6;
					if(leftTrack && lowerTrack)
						data = 7;
					if(upperTrack && rightTrack)
						data = 9;
					if(upperTrack && leftTrack)
						data = 8;
				}
				else {
					if(upperTrack && leftTrack)
						data = 8;
					if(upperTrack && rightTrack)
						data = 9;
					if(leftTrack && lowerTrack)
						data = 7;
					if(lowerTrack && rightTrack)
						data = 6;
				}
			}
		}
		
		if(data == 0) {
			if (isBlockTrack(world, x, y+1, z-1)) {
				data = 4;
			}
			if (isBlockTrack(world, x, y+1, z+1)) {
				data = 5;
			}
		}
		if(data == 1) {
			if (isBlockTrack(world, x+1, y+1, z)) {
				data = 2;
			}
			if (isBlockTrack(world, x-1, y+1, z)) {
				data = 3;
			}
		}
		
		if(data < 0)
			data = 0x00;
		
		// Refilling list from the chosen shape means the loop below visits the new ends.
		addNeighborCoordsByData(data);
		
		if(isSpecialRail) {
			data = (byte) ((block.getData() & 0x08) | data);
			// Only id 27 gets bit 0x08 set from indirectlyPowered.
			if(indirectlyPowered && world.getBlockTypeIdAt(x, y, z) == 27) {
				data |= 0x08;
			}
		}
		
		// Neighbours are touched only when this block is written, which happens when the data
		// differs or force is set.
		if(force || block.getData() != data) {
			block.setData(data);
			
			for (Coordinate coordinate : list) {
				TrackLogic logic = getFuzzyTracklogic(coordinate);
				if(logic != null) {
					logic.reduceListToNeighbors();
					// A neighbour is reshaped only if it links back or is not a plain two-ended
					// track.
					if(logic.listContainsOrTrackNonlinear(this))
						logic.calculateAndSetData(this);
				}
			}
			
		}
		
		
	}
	
	/**
	 * Ids 27, 28, 66 and 157 count as track.
	 */
	static boolean isBlockTrack(World world, int x, int y, int z) {
		switch (world.getBlockTypeIdAt(x, y, z)) {
		case 27:
		case 28:
		case 66:
		case 157:
			return true;
		}
		return false;
	}

}
