/*
 * Composes at most two layers into a strip of fixed height: the base image's data and the overlay
 * descriptor's data at 100% zoom, set at opposite ends according to onLeft. equals and hashCode
 * compare the base by identity and the overlay by equals. Two descriptors built on the same Image
 * object with equal overlays, width and side are therefore equal.
 */
package com.cyderex.commons.mf.ui.graphics;

import java.util.Objects;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * The image of an element in a comparison: its own (base) image and the overlay telling the kind
 * of difference side by side, in a strip of the given width and 16 pixels high. The overlay is
 * vertically centred at the left end (base at the right end) or, when not on the left, at the
 * right end (base at the left end).
 */
public class DiffImage extends CompositeImageDescriptor {

	private static final int HEIGHT = 16;

	private final Image base;
	private final ImageDescriptor overlay;
	private final int width;
	private final boolean onLeft;

	public DiffImage(Image base, ImageDescriptor overlay, int w) {
		this(base, overlay, w, true);
	}

	public DiffImage(Image base, ImageDescriptor overlay, int w, boolean onLeft) {
		this.base = base;
		this.overlay = overlay;
		this.width = w;
		this.onLeft = onLeft;
	}

	@Override
	protected Point getSize() {
		return new Point(width, HEIGHT);
	}

	@Override
	protected void drawCompositeImage(int w, int h) {
		ImageData baseData = base != null ? base.getImageData() : null;
		ImageData overlayData = overlay != null ? overlay.getImageData(100) : null;
		if (baseData != null) {
			// The base is aligned to the top; a width of 32, a base 16 pixels wide and onLeft give
			// x = 16.
			drawImage(baseData, onLeft ? width - baseData.width : 0, 0);
		}
		if (overlayData != null) {
			// The overlay is centred vertically: an overlay 8 pixels high gets y = (16 - 8) / 2 =
			// 4.
			drawImage(overlayData, onLeft ? 0 : width - overlayData.width, (HEIGHT - overlayData.height) / 2);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// The exact same class is required, so an instance of a subclass never equals a plain
		// DiffImage.
		if (!(obj instanceof DiffImage) || obj.getClass() != getClass()) {
			return false;
		}
		DiffImage other = (DiffImage) obj;
		return base == other.base && Objects.equals(overlay, other.overlay) && width == other.width && onLeft == other.onLeft;
	}

	@Override
	public int hashCode() {
		return Objects.hash(System.identityHashCode(base), overlay, width, onLeft);
	}
}
