package com.cyderex.commons.mf.ui.graphics;

import com.google.common.base.Preconditions;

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
public class StackImageDescriptor extends AlphaCompositeImageDescriptor {

	/*
	 * Private variables.
	 */
	private final ImageDescriptor baseImg;
	private final Point size;
	
	public StackImageDescriptor(ImageDescriptor baseImg, Point size) {
		this.baseImg = Preconditions.checkNotNull(baseImg);
		this.size = size;
	}

	/**
	 * With no base image, only what drawOtherImages paints appears on a transparent canvas.
	 */
	public StackImageDescriptor(Point size) {
		this.baseImg = null;
		this.size = size;
	}

	@Override
	protected final Point getSize(){
		return size;
	}

	/**
	 * The base is drawn first so images added by drawOtherImages in subclasses end up on top of
	 * it.
	 */
	@Override
	protected final void drawCompositeImage(int width, int height) {
		
		/*
		 * draw base image.
		 */
		if (baseImg != null) {
			ImageData bg = baseImg.getImageData();
			// Missing base image data falls back to DEFAULT_IMAGE_DATA rather than leaving the
			// base empty.
			bg = bg == null
					? DEFAULT_IMAGE_DATA
					: bg;
			drawImage(bg, 0, 0);
		}
		
		/*
		 * draw other elements in the stack.
		 */
		drawOtherImages(width, height);
	}
	
	
	/**
	 * Called when all image descriptors have to be stacked.
	 *  
	 * @param width the width of the resulting image.
	 * @param height the height of the resulting image.
	 */
	protected void drawOtherImages(int width, int height) {
		
		/*
		 * empty implementation.
		 */
		
	}
	
}
