/*
 * Declares a store, keyed by string id, of image descriptors and the images built from them.
 */
package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public interface IImageCatalog {

	Image get(String id);

	ImageDescriptor getDescriptor(String id);

	void put(String id, ImageDescriptor descriptor);

	void remove(String id);
}
