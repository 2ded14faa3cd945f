/*
 * Builds a composite image of a fixed size by drawing a base image at the origin and then up to
 * four overlay images, each pinned to one corner of that size. The constructor assigns the overlay
 * array's first four elements to the corners, and drawCompositeImage paints the base followed by
 * the corners in a fixed order. A corner whose descriptor is null, or whose image data is null, is
 * skipped.
 */
package com.cyderex.commons.mf.ui.graphics;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * An image descriptor creating a base image and overlaying some smaller other
 * ones.
 *
 * After initialization of this class, instances are immutables.
 * 
 */
public final class OverlayedImageDescriptor extends AlphaCompositeImageDescriptor {

	/**
	 * Private variables.
	 */
	private ImageDescriptor baseImg;
	private Point size;
	private ImageDescriptor topLeftImg;
	private ImageDescriptor topRightImg;
	private ImageDescriptor bottomRightImg;
	private ImageDescriptor bottomLeftImg;
	
	public OverlayedImageDescriptor(
			ImageDescriptor baseImg,
			ImageDescriptor[] overlayImgs,
			Point size) {

		this.baseImg = baseImg;
		this.size = size;
		// Array positions map to corners as 0 top-left, 1 top-right, 2 bottom-right and 3
		// bottom-left. A null or shorter array leaves the remaining corners null, and elements
		// past index 3 are ignored.
		if ((overlayImgs != null) && (overlayImgs.length > 0)) {
			topLeftImg = overlayImgs[0];
		}
		if ((overlayImgs != null) && (overlayImgs.length > 1)) {
			topRightImg = overlayImgs[1];
		}
		if ((overlayImgs != null) && (overlayImgs.length > 2)) {
			bottomRightImg = overlayImgs[2];
		}
		if ((overlayImgs != null) && (overlayImgs.length > 3)) {
			bottomLeftImg = overlayImgs[3];
		}
	}
	
	protected final Point getSize(){
		return size;
	}

	protected final void drawCompositeImage(int width, int height) {
		
		// DRAW BASE IMAGE.
		ImageData bg = baseImg.getImageData();
		// When the base descriptor yields no data, DEFAULT_IMAGE_DATA is drawn in its place.
		bg = bg == null? DEFAULT_IMAGE_DATA: bg;
		drawImage(bg, 0, 0);
		
		// DRAW OVERLAYS.
		drawTopLeft();
		// Corners are drawn in this order, so a later overlay covers an earlier one wherever they
		// overlap.
		drawTopRight();
		drawBottomRight();
		drawBottomLeft();
	}

	/**
	 * Draw top-left overlay.
	 */
	private final void drawTopLeft() {
		if (topLeftImg != null) {
			ImageData data = topLeftImg.getImageData();
			if (data != null) {
				drawImage(data, 0, 0);
			}
		}
	}

	/**
	 * Draw top-right overlay.
	 */
	private final void drawTopRight() {
		if (topRightImg != null) {
			ImageData data = topRightImg.getImageData();
			if (data != null) {
				// Right-aligned: with a size 16 wide and an overlay 7 wide, x = 16 - 7 = 9.
				drawImage(data, getSize().x - data.width, 0);
			}
		}
	}

	/**
	 * Draw bottom-right overlay.
	 */
	private final void drawBottomRight() {
		if (bottomRightImg != null) {
			ImageData data = bottomRightImg.getImageData();
			if (data != null) {
				// With a 16x16 size and a 7x8 overlay, it is drawn at (9, 8).
				drawImage(data, getSize().x - data.width, getSize().y - data.height);
			}
		}
	}

	/**
	 * Draw bottom-left overlay.
	 */
	private final void drawBottomLeft() {
		if (bottomLeftImg != null) {
			ImageData data = bottomLeftImg.getImageData();
			if (data != null) {
				drawImage(data, 0, getSize().y - data.height);
			}
		}
	}
}
