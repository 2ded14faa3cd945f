/*
 * Declares a source of one image, given either as an image or as a descriptor, each in a normal
 * and a disabled form. The four-argument variants take providers named for the four corners. Any
 * of these may be null, and what is done with them is left to implementations.
 */
package com.cyderex.commons.eclipse.ui.graphics;

import javax.annotation.Nullable;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public interface IImageProvider {
	
	Image get();

	Image getDisabled();

	ImageDescriptor getDescriptor();

	ImageDescriptor getDisabledDescriptor();

	Image get(@Nullable IImageProvider topLeft, @Nullable IImageProvider bottomLeft, @Nullable IImageProvider topRight, @Nullable IImageProvider bottomRight);

	Image getDisabled(@Nullable IImageProvider topLeft, @Nullable IImageProvider bottomLeft, @Nullable IImageProvider topRight, @Nullable IImageProvider bottomRight);

	ImageDescriptor getDescriptor(@Nullable IImageProvider topLeft, @Nullable IImageProvider bottomLeft, @Nullable IImageProvider topRight, @Nullable IImageProvider bottomRight);

	ImageDescriptor getDisabledDescriptor(@Nullable IImageProvider topLeft, @Nullable IImageProvider bottomLeft, @Nullable IImageProvider topRight, @Nullable IImageProvider bottomRight);
}
