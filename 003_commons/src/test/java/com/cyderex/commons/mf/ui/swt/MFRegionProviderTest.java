/*
 * Checks that MFRegionProvider.circle, given a radius and a centre x and y, returns x,y pairs that
 * all lie within that radius.
 */
package com.cyderex.commons.mf.ui.swt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rounded corners of the pie menu and the tool buttons: a disc's polygon stays on the disc.
 */
public class MFRegionProviderTest {

	@Test
	public void everyPointOfTheDiscPolygonLiesOnTheDisc() {
		int[] polygon = MFRegionProvider.circle(4, 20, 30);
		for (int i = 0; i < polygon.length; i += 2) {
			int dx = polygon[i] - 20, dy = polygon[i + 1] - 30;
			// The check compares squared distances, so no rounding is involved: radius 4 gives the
			// bound 16, and a point exactly on the rim still passes.
			assertTrue("point " + polygon[i] + "," + polygon[i + 1], dx * dx + dy * dy <= 16);
		}
		// the upper half left to right, then the lower half right to left, every slot filled
		assertArrayEquals(new int[] { 9, 10, 10, 11, 11, 10, 11, 10, 10, 9, 9, 10 }, MFRegionProvider.circle(1, 10, 10));
	}
}
