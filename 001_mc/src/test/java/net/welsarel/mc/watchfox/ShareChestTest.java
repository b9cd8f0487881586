/* The container-leftover and share features in the stand-in server: a container rollback that cannot put the items back
 * leaves them to /wf chest, and a chest placed in chest-place mode is filled with them; a session shared with /wf
 * share and taken with /wf accept is the receiver's to page through. */
package net.welsarel.mc.watchfox;

import static net.welsarel.mc.watchfox.RollbackTest.await;
import static net.welsarel.mc.watchfox.RollbackTest.out;
import static net.welsarel.mc.watchfox.RollbackTest.search;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

public class ShareChestTest {
	@Before
	public void start() throws Exception {
		RollbackTest.startServer();
		StandInServer.run("op alice");
		StandInServer.run("op bob");
		StandInServer.run("join alice");
		StandInServer.run("join bob");
	}

	@After
	public void stop() throws Exception {
		RollbackTest.stopServer();
	}

	@Test
	public void itemsThatCouldNotBeReturnedFillTheNextPlacedChest() throws Exception {
		// bob stocks a chest, alice takes the stack, bob breaks the chest
		StandInServer.run("hold bob 54");
		StandInServer.run("place bob 5 64 5");
		StandInServer.run("hold bob 4 10");
		StandInServer.run("open bob 5 64 5");
		// Clicking 27 then 0 moves the held stack into the chest's first slot.
		StandInServer.run("click bob 27");
		StandInServer.run("click bob 0");
		StandInServer.run("close bob");
		StandInServer.run("open alice 5 64 5");
		StandInServer.run("click alice 0");
		StandInServer.run("click alice 27");
		StandInServer.run("close alice");
		StandInServer.run("break bob 5 64 5");
		// Only alice's taking is rolled back. With the chest broken, its items have nowhere to go.
		search("alice", "-p alice -e container_transaction", 1);

		assertTrue(await("1 events rolled back", "as alice wf rollback"));
		assertTrue(out.toString().contains("There are chest transactions that could not be completely rolled back"));
		// The ten cobblestone that could not be returned are listed as leftovers.
		assertTrue(await("1. 10 COBBLESTONE:0", "as alice wf chest 1"));
		assertTrue(out.toString().contains("The following items could not be added to containers"));

		assertTrue(await("chest-place interactive mode", "as alice wf chest chest"));
		StandInServer.run("hold alice 54");
		// Placing a chest in this mode fills it with the leftovers, which empties the list.
		assertTrue(await("Done filling chests. As there are no more residual items", "place alice 6 64 6"));
		// The placed chest's first slot holds the ten items.
		assertTrue(await("cursor 4:0 x10", "open alice 6 64 6", "click alice 0"));
		assertTrue(await("You do not have any chest rollback data", "as alice wf chest"));
	}

	@Test
	public void anAcceptedShareGivesTheReceiverTheSession() throws Exception {
		StandInServer.run("set 1 64 1 1:0");
		StandInServer.run("break alice 1 64 1");
		search("alice", "-p alice -e block_break", 1);

		// The share only takes effect once bob accepts it; until then he is asked to accept or
		// reject.
		assertTrue(await("[bob] Use /wf accept or /wf reject", "as alice wf share bob"));
		assertTrue(await("[alice] bob accepted your WatchFox session", "as bob wf accept"));
		// After accepting, bob pages through alice's search session.
		assertTrue(await("[bob] alice broke a STONE:0", "as bob wf 1"));
	}
}
