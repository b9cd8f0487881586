/*
 * Sets up a WatchFox instance with a logger, an executor and a database under "test/wf10", then
 * stress-tests a PlayerIndex at the same path. Four threads share one Runnable. Each adds ten
 * million events, pairing a number from a shared counter with a random name from ten, and calls
 * reduceLoad(0) every 100000 iterations. After the joins, four events with fixed numbers are
 * added, the index is written out and the JVM exits.
 */
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import net.welsarel.mc.watchfox.Executor;
import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.database.CorruptFileException;
import net.welsarel.mc.watchfox.database.WatchFoxDatabase;
import net.welsarel.mc.watchfox.database.player.PlayerIndex;

public class playerindextester {
	public static void main(String[] args) throws IOException, CorruptFileException {
		// PlayerIndex maps names to ids through WatchFox.instance.db.helper, so a database is set up as WatchFox.onLoad does.
		WatchFox.instance = new WatchFox();
		WatchFox.instance.logger = java.util.logging.Logger.getLogger("WatchFox");
		WatchFox.instance.executor = new Executor();
		WatchFox.instance.db = new WatchFoxDatabase("test/wf10");
		Executor.killSet(WatchFox.instance.activethreads); // its ticks need a server; its idle worker threads end with System.exit below
		final PlayerIndex test = new PlayerIndex("test/wf10");
		final String[] players = new String[] {"dood123", "turtle5", "mtndewd", "deadmau5", "tiesto", "jesus", "sample_builder", "QuietMaple", "NPH", "windows"};
		// getAndIncrement hands every call a distinct number from 1 upward. Four threads times
		// 10000000 calls reach 40000000, which stays below the 100000000 and higher numbers used
		// after the joins.
		final AtomicInteger count = new AtomicInteger(1);
		
		Runnable populator = new Runnable() {
            @Override
            public void run() {
            	try {
            		Random random = new Random();
            		for (int i = 0; i < 10000000; i++) {
						// nextInt(10) yields 0..9, matching the ten entries of players.
						test.addEvent(count.getAndIncrement(), players[random.nextInt(10)]);
	                    // The test is true at i = 0 as well, so each thread calls reduceLoad(0)
	                    // 100 times.
	                    if (i % 100000 == 0) {
	                    	test.reduceLoad(0);
	                    	System.out.println(i);
	                    }
					}
            		
            		System.out.println("FINISHED");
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
		
		test.addEvent(100000000, "sample_builder");
		test.addEvent(100000011, "tiesto");
		test.addEvent(100000022, "jesus");
		test.addEvent(100000033, "QuietMaple");
		
		System.out.println("Done populating");
		System.out.println("starting write");
		// Runs only after every populator thread has been joined, so all of their events have been
		// added before the write.
		test.writeOut();
		System.out.println("done");
		System.exit(0);
	}
}
