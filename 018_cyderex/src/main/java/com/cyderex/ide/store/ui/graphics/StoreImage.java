/*
 * Maps each store image to a workbench shared-image key. The descriptor is looked up again on
 * every call, so a running workbench is needed.
 */
package com.cyderex.ide.store.ui.graphics;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Images of the store, taken from the shared images of the workbench.
 */
public enum StoreImage {
	STORE(ISharedImages.IMG_OBJ_ADD);

	private final String sharedImageKey;

	private StoreImage(String sharedImageKey) {
		this.sharedImageKey = sharedImageKey;
	}

	public ImageDescriptor getDescriptor() {
		return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(sharedImageKey);
	}
}
