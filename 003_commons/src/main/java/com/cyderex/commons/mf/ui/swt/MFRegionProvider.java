/*
 * Keeps every region handed out by getRegion in one list until disposeRegions frees them and
 * empties the list, after which the provider can be used again. The shell constructor ties that
 * call to the shell's dispose event; the no-argument constructor leaves it to the owner. circle
 * builds the polygons that callers add to those regions.
 */
package com.cyderex.commons.mf.ui.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Shell;

/**
 * Makes the regions that shape a shell and frees them all together, when asked or, for the
 * provider of a shell, when the shell is disposed.
 */
public class MFRegionProvider {

	private final List<Region> regions = new ArrayList<Region>();

	public MFRegionProvider() {
	}

	public MFRegionProvider(Shell shell) {
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				disposeRegions();
			}
		});
	}

	/**
	 * A new empty region, freed by {@link #disposeRegions()}.
	 */
	public Region getRegion() {
		Region region = new Region();
		regions.add(region);
		return region;
	}

	public void disposeRegions() {
		for (Region region : regions) {
			// A region may already have been freed by whoever used it; each one is disposed here
			// at most once.
			if (!region.isDisposed()) {
				region.dispose();
			}
		}
		regions.clear();
	}

	/**
	 * The polygon of a disc of radius r centred on (offsetX, offsetY), one point per pixel
	 * column, to add to a region.
	 */
	public static int[] circle(int r, int offsetX, int offsetY) {
		// There are 2r+1 columns, each giving a lower and an upper point of two ints: 4(2r+1) =
		// 8r+4. With r = 1 the 12 ints are, from the offset, (-1,0), (0,1), (1,0), then (1,0),
		// (0,-1), (-1,0).
		int[] polygon = new int[8 * r + 4];
		for (int i = 0; i < 2 * r + 1; i++) {
			int x = i - r;
			// Never negative, since |x| ≤ r; the cast rounds the half-height down.
			int y = (int) Math.sqrt(r * r - x * x);
			polygon[2 * i] = offsetX + x;
			polygon[2 * i + 1] = offsetY + y;
			// The upper arc fills the array from its end, so the outline runs left to right along
			// +y and back right to left along -y.
			polygon[8 * r - 2 * i + 2] = offsetX + x;
			polygon[8 * r - 2 * i + 3] = offsetY - y;
		}
		return polygon;
	}
}
