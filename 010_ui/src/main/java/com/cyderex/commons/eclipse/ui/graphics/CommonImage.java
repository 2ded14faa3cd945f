package com.cyderex.commons.eclipse.ui.graphics;

import com.cyderex.commons.eclipse.ui.widgets.Displays;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Common images, taken from the shared images of the workbench (the plugin ships no icons of its
 * own); {@link #TRANSPARENT} is a fully transparent 16x16 image.
 */
public enum CommonImage {
	BACK(ISharedImages.IMG_TOOL_BACK),
	FORWARD(ISharedImages.IMG_TOOL_FORWARD),
	ERROR(ISharedImages.IMG_OBJS_ERROR_TSK),
	ERROR_OVR(ISharedImages.IMG_DEC_FIELD_ERROR),
	WARNING_OVR(ISharedImages.IMG_DEC_FIELD_WARNING),
	FILE(ISharedImages.IMG_OBJ_FILE),
	FOLDER(ISharedImages.IMG_OBJ_FOLDER),
	REMOVE(ISharedImages.IMG_ELCL_REMOVE),
	STOP(ISharedImages.IMG_ELCL_STOP),
	TRANSPARENT(null);

	private static ImageRegistry registry;

	private final String sharedImageKey;

	private CommonImage(String sharedImageKey) {
		this.sharedImageKey = sharedImageKey;
	}

	private static synchronized ImageRegistry getRegistry() {
		if (registry == null) {
			registry = new ImageRegistry(Displays.getDisplay());
		}
		return registry;
	}

	public ImageDescriptor getDescriptor() {
		if (sharedImageKey != null) {
			return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(sharedImageKey);
		}
		ImageRegistry reg = getRegistry();
		ImageDescriptor descriptor = reg.getDescriptor(name());
		if (descriptor == null) {
			ImageData data = new ImageData(16, 16, 1, new PaletteData(new RGB[] { new RGB(255, 255, 255), new RGB(0, 0, 0) }));
			data.transparentPixel = 0;
			reg.put(name(), ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? data : null));
			descriptor = reg.getDescriptor(name());
		}
		return descriptor;
	}

	/** The greyed form of the image, for disabled actions. */
	public ImageDescriptor getDisabledDescriptor() {
		return ImageDescriptor.createWithFlags(getDescriptor(), SWT.IMAGE_DISABLE);
	}

	public Image get() {
		if (sharedImageKey != null) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(sharedImageKey);
		}
		getDescriptor();
		return getRegistry().get(name());
	}
}
