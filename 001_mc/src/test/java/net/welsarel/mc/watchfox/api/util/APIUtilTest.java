/* The rules of APIUtil.intersection, which searches use to combine index lookups: null is no constraint, the result
 * keeps the first array's order and takes each value once. */
package net.welsarel.mc.watchfox.api.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class APIUtilTest {
	@Test
	public void intersectionTakesNullAsNoConstraint() {
		int[] some = { 4, 2 };
		// The very array passed in comes back, not a copy, when the other side is null.
		assertSame(some, APIUtil.intersection(null, some));
		assertSame(some, APIUtil.intersection(some, null));
		assertNull(APIUtil.intersection(null, null));
	}

	@Test
	public void intersectionKeepsTheFirstArraysOrderAndTakesEachValueOnce() {
		// 9 and 3 appear twice in each array but are answered once; 7 and 1 are in only one array
		// and are dropped.
		assertArrayEquals(new int[] { 9, 3, 5 }, APIUtil.intersection(new int[] { 9, 3, 7, 3, 5, 9 },
				new int[] { 3, 5, 9, 9, 1 }));
	}

	@Test
	public void intersectionOfDisjointArraysIsEmpty() {
		assertArrayEquals(new int[0], APIUtil.intersection(new int[] { 1, 2 }, new int[] { 3 }));
	}
}
