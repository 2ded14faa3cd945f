package com.cyderex.commons.eclipse.ui.graphics;

import com.cyderex.commons.eclipse.ui.widgets.Displays;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * Image descriptors and image catalogs.
 */
public final class Images {

	private Images() {
	}

	/**
	 * The greyed variant of the descriptor.
	 */
	public static ImageDescriptor newDisabledDescriptor(ImageDescriptor descriptor) {
		return ImageDescriptor.createWithFlags(descriptor, SWT.IMAGE_DISABLE);
	}

	/**
	 * The image of the descriptor centered on a transparent canvas of the size (a larger image is
	 * cropped).
	 */
	public static ImageDescriptor newExpandedDescriptor(final ImageDescriptor descriptor, final int width,
			final int height) {
		return new CompositeImageDescriptor() {
			@Override
			protected void drawCompositeImage(int w, int h) {
				ImageData data = descriptor.getImageData(100);
				drawImage(zoom -> zoom == 100 ? data : null, (width - data.width) / 2, (height - data.height) / 2);
			}

			@Override
			protected Point getSize() {
				return new Point(width, height);
			}
		};
	}

	/**
	 * The image of the descriptor scaled to the size.
	 */
	public static ImageDescriptor newResizedDescriptor(final ImageDescriptor descriptor, final int width,
			final int height) {
		return ImageDescriptor.createFromImageDataProvider(zoom -> {
			if (zoom != 100) {
				return null;
			}
			return descriptor.getImageData(100).scaledTo(width, height);
		});
	}

	/**
	 * A catalog over an image registry of the display; an id can be put once until removed.
	 */
	public static IImageCatalog newDefaultImageCatalog() {
		final ImageRegistry registry = new ImageRegistry(Displays.getDisplay());
		return new IImageCatalog() {
			@Override
			public org.eclipse.swt.graphics.Image get(String id) {
				return registry.get(id);
			}

			@Override
			public ImageDescriptor getDescriptor(String id) {
				return registry.getDescriptor(id);
			}

			@Override
			public void put(String id, ImageDescriptor descriptor) {
				registry.put(id, descriptor);
			}

			@Override
			public void remove(String id) {
				registry.remove(id);
			}
		};
	}

	/**
	 * A catalog where putting an id again registers a new version of it: images handed out for an
	 * older version stay valid (they are disposed with the display), the id gives the latest one.
	 */
	public static IImageCatalog newVersioningImageCatalog() {
		final ImageRegistry registry = new ImageRegistry(Displays.getDisplay());
		final Map<String, Integer> versions = new HashMap<String, Integer>();
		return new IImageCatalog() {
			private String key(String id) {
				Integer version = versions.get(id);
				return version == null ? null : id + "#" + version;
			}

			@Override
			public synchronized org.eclipse.swt.graphics.Image get(String id) {
				String key = key(id);
				return key == null ? null : registry.get(key);
			}

			@Override
			public synchronized ImageDescriptor getDescriptor(String id) {
				String key = key(id);
				return key == null ? null : registry.getDescriptor(key);
			}

			@Override
			public synchronized void put(String id, ImageDescriptor descriptor) {
				Integer version = versions.get(id);
				int next = version == null ? 0 : version + 1;
				while (registry.getDescriptor(id + "#" + next) != null) {
					next++;
				}
				versions.put(id, next);
				registry.put(id + "#" + next, descriptor);
			}

			@Override
			public synchronized void remove(String id) {
				versions.remove(id);
			}
		};
	}
}
