/*
 * Stress-tests a CoordMapIndex stored under "test/wf3" by having four threads run one shared
 * Runnable against the same index. Each thread adds a million random-coordinate events and calls
 * reduceLoad(0) every 100000 iterations. After all threads are joined, eight fixed events are
 * added and two coordinate lookups are printed.
 */
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import net.welsarel.mc.watchfox.database.CorruptFileException;
import net.welsarel.mc.watchfox.database.coordmap.CoordMapIndex;

public class coordmapindextester {
	public static void main(String[] args) throws IOException, CorruptFileException {
		final CoordMapIndex test;
		try {
			test = new CoordMapIndex("test/wf3");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (CorruptFileException e) {
			e.printStackTrace();
			return;
		}
		
		Runnable populator = new Runnable() {
            @Override
            public void run() {
            	try {
            		Random random = new Random();
            		// Each thread restarts i at 0, so all four pass the same first arguments
            		// 0..999999 to addEvent concurrently.
            		for (int i = 0; i < 1000000; i++) {
						// nextInt(65535) - 32768 spans -32768..32766 and nextInt(128) spans
						// 0..127, so neither cast wraps.
						test.addEvent(i, (short) (random.nextInt(65535) - 32768), (byte) random.nextInt(128), (short) (random.nextInt(65535) - 32768));
	                    if (i % 100000 == 0) {
	                    	test.reduceLoad(0);
	                    	System.out.println(i);
	                    }
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
            }
        };
        Thread a = new Thread(populator);
        Thread b = new Thread(populator);
        Thread c = new Thread(populator);
        Thread d = new Thread(populator);
        a.start();
        b.start();
        c.start();
        d.start();
        try {
			a.join();
			b.join();
			c.join();
			d.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		test.addEvent(0, 161, (byte) 69, 170);
		test.addEvent(1, 160, (byte) 69, 171);
		test.addEvent(2, 161, (byte) 70, 170);
		test.addEvent(3, 160, (byte) 69, 170);
		test.addEvent(4, 160, (byte) 69, 170);
		test.addEvent(5, 152, (byte) 69, 186);
		test.addEvent(6, 152, (byte) 70, 186);
		test.addEvent(7, 151, (byte) 69, 185);
		
		System.out.println("Done populating");
		// The two lookups use the coordinates of events 7 and 5 above. Random events can also land
		// on them, since every component lies inside the random ranges.
		System.out.println(Arrays.toString(test.getEvents(151, (byte) 69, 185)));
		System.out.println(Arrays.toString(test.getEvents(152, (byte) 69, 186)));
		System.out.println("done");
	}
}
