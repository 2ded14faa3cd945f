/*
 * Creates one image catalog on the first get and returns it afterwards; the versioning flag
 * chooses which Images factory builds it.
 */
package com.cyderex.commons.eclipse.ui.graphics;

public final class ImageCatalogManager {

	public ImageCatalogManager(boolean versioning) {
		this.versioning = versioning;
	}
	
	private boolean versioning;
	private volatile IImageCatalog imageCatalog;
	
	public IImageCatalog get() {
		// The volatile read lets later calls skip the lock, and the second check inside it stops
		// two threads from each creating a catalog.
		IImageCatalog result = imageCatalog;
		if (result == null) {
			synchronized (this) {
				result = imageCatalog;
				if (result == null) {
					imageCatalog = result = versioning ? 
							Images.newVersioningImageCatalog() :
								Images.newDefaultImageCatalog();
				}
			}
		}
		return result;
	}
}
