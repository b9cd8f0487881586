package net.welsarel.mc.watchfox.database.time;

import java.io.File;
import java.io.IOException;

import net.welsarel.mc.watchfox.api.util.APIUtil;
import net.welsarel.mc.watchfox.database.CorruptFileException;

import org.jetbrains.annotations.NotNull;

/**
 * Ties the node table to the node cache. New events go into the last node, and queries go through
 * every node whose time range may overlap.
 */
public class TimeIndex {
	//Manages and provides access to .wfti and associated .wftd file(s)
	
	private final String confdir;
	@NotNull
	private final TimeHelperIndex index;
	@NotNull
	private final TimeCache cache;
	
	/**
	 * Constructs a new TimeIndex in the specified directory
	 *
	 * @param confDir the dir to load the .wfti and .wftd file(s) from
	 * @throws CorruptFileException If one of the .wfti/.wftd files is corrupted
	 * @throws IOException If a .wfti/.wftd file is inaccessible for reading
     */			
	public TimeIndex(String confDir) throws IOException, CorruptFileException {
		confdir = confDir;
		
		cache = new TimeCache(confdir);
		
		File indexFile = new File(confdir, "watchfox.wfti");
		if (indexFile.exists()) {
			if (!indexFile.canRead()) throw new IOException(indexFile.getName() + " exists but cannot be read");
			index = new TimeHelperIndex(indexFile);
		} else {
			index = new TimeHelperIndex();
		}
	}
	
	/**
	 * Adds an event to the database
	 *
	 * @param event The integer equivalent to the event to be recorded
	 * @param time The current time in milliseconds
	 * @throws IOException If the atomic TimeData object cannot be read
	 * @throws CorruptFileException If the atomic TimeData object is corrupted
	 */
	public synchronized void addEvent(int event, long time) throws IOException, CorruptFileException {
		// Replacing time with the clamped value keeps each TimeData in sorted order, which its
		// binary searches rely on.
		time = index.getSetTime(time);
		String lastNode = index.getLast();
		if (lastNode == null) {
			cache.populate(index.addNode(time), event, time);
		} else {
			boolean success = cache.getTrans(lastNode).addEvent(event, time);
			// The read lock taken by getTrans is released here. If getTrans throws, no lock is
			// held and finishTrans is skipped.
			cache.finishTrans();
			// The last node is at TABLE_CEILING capacity, so a fresh node is started with this
			// event.
			if (!success) {
				cache.populate(index.addNode(time), event, time);
			}
		}
	}
	
	/**
	 * Gets an array of the EventNums that meet the given time
	 *
	 * @param time The low time to be met
	 * @return {@code int[]} of the EventNums that meet the given time
	 * @throws CorruptFileException If one of the atomic TimeData objects is corrupted
	 * @throws IOException If one of the atomic TimeData objects cannot be read
	 */
	@NotNull
	public int[] getEvents(long time) throws IOException, CorruptFileException {
		String[] indexes = index.get(time);
		if(indexes == null) return new int[0];
		int[] array = new int[0];
		for (String atomicIndex : indexes) {
			// The per-node results are concatenated in node order, so the combined array stays in
			// time order.
			array = APIUtil.concat(array, cache.getAtomic(atomicIndex).getEvents(time));
		}
		return array;
	}
	
	/**
	 * Gets an array of the EventNums that meet the given time
	 *
	 * @param low The low time to be met
	 * @param high The high time to be met
	 * @return {@code int[]} of the EventNums that meet the given time
	 * @throws CorruptFileException If one of the atomic TimeData objects is corrupted
	 * @throws IOException If one of the atomic TimeData objects cannot be read
	 */
	@NotNull
	public int[] getEvents(long low, long high) throws IOException, CorruptFileException {
		String[] indexes = index.get(low, high);
		if(indexes == null) return new int[0];
		int[] array = new int[0];
		for (String atomicIndex : indexes) {
			array = APIUtil.concat(array, cache.getAtomic(atomicIndex).getEvents(low, high));
		}
		return array;
	}
		
	/**
	 * Writes out to the .wfti and associated .wftd file(s)
	 *
	 * @throws IOException If the file cannot be written to
     *
	 */
	public void writeOut() throws IOException {
		if (index.needToWrite()) {
			// Both the index and the nodes are written to .new files. The loaders in TimeCache
			// prefer .wftd.new, but the constructor here reads only watchfox.wfti.
			File outFile = new File(confdir, "watchfox.wfti.new");
			if (outFile.exists() && !outFile.canWrite()) throw new IOException(outFile.getName() + " exists but cannot be written to");
			index.writeOut(outFile);
		}
		cache.writeOut();
	}
	
	/**
	 * Gets the size of the .wftd file cache
	 * @return The size of the .wftd file cache
	 */
	public int getState() {
		return cache.getSize();
	}
	
	/**
	 * Reduces the cache load of the .wftd files, and the memory it occupies
	 * by writing out every .wftd file idle for 60 seconds, and further ones up to the given number,
	 * and removing them from the cache
	 * @param num The number of files to cache out if too few have been idle
	 * @throws IOException If one of the files cannot be written to
	 */
	public void reduceLoad(int num) throws IOException {
		cache.reduceLoad(num, 60);
	}
}
