/*
 * Builds and caches JFace images and descriptors for enum constants that implement
 * IMFImageProvider, stored in an ImageRegistry the caller supplies. A single image is keyed by
 * enum class, constant name and an enabled or disabled suffix; its descriptor comes from a path in
 * the enum's declaring bundle or from a custom builder, grayed when disabled. Composite images lay
 * up to four other enum providers over a base image with DecorationOverlayIcon, under a key that
 * joins the five single keys. The getImage methods first request the descriptor, then read the
 * Image from the registry under the same key.
 */
package com.cyderex.commons.mf.ui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;
import com.cyderex.commons.eclipse.ui.graphics.Images;

import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;

public final class MFImageProviders {
	/**
	 * Paths already reported as missing, shared by all calls for the life of the class.
	 */
	private static final Set<String> MISSING_IMAGES = Sets.newHashSet();

	/**
	 * Constant OPEN of enum com.x.Icons with disabled false gives "com.x.Icons.OPEN.enabled";
	 * getDeclaringClass keeps constants that have their own bodies under their enum's name.
	 */
	private static String getSingleKey(
			Enum<?> imageProvider, boolean disabled) {
		return new StringBuilder()//
				.append(imageProvider.getDeclaringClass().getName())//
				.append('.')//
				.append(imageProvider.name())//
				.append(disabled ? ".disabled" : ".enabled")//
				.toString();
	}

	public static <T extends Enum<T> & IMFImageProvider> Image getImage(
			ImageRegistry registry, T imageProvider, boolean disabled) {
		// requesting the descriptor makes sure the image is registered
		@SuppressWarnings("unused")
		ImageDescriptor descr = disabled ? imageProvider
				.getDisabledDescriptor() : imageProvider.getDescriptor();
		String key = getSingleKey(imageProvider, disabled);
		// Returns null when nothing is registered under the key.
		return registry.get(key);
	}

	/**
	 * On a registry miss, creates the descriptor from the enum's declaring bundle and stores it,
	 * so later calls hit the registry; a null result is not stored, so a later call tries again
	 * while the missing image is logged only once.
	 */
	public static <T extends Enum<T> & IMFImageProvider> ImageDescriptor getImageDescriptor(
			ImageRegistry registry, T imageProvider, boolean disabled) {
		Preconditions.checkNotNull(registry);
		Preconditions.checkNotNull(imageProvider);

		String key = getSingleKey(imageProvider, disabled);
		ImageDescriptor imageDescr = registry.getDescriptor(key);
		if (imageDescr == null) {
			Bundle bundle = Bundles.getDeclaringBundle(imageProvider.getClass());
			// Throws IllegalArgumentException when no bundle declares the enum class.
			Preconditions.checkArgument(bundle != null,
					"bundle not found for image %s", imageProvider.name());
			ImageDescriptor descr = createSingleDescriptor(imageProvider,
					bundle, disabled);
			if (descr != null) {
				registry.put(key, descr);
			}
			imageDescr = registry.getDescriptor(key);
		}
		return imageDescr;
	}

	/**
	 * A non-empty path is resolved in the bundle with that symbolic name and grayed when disabled;
	 * otherwise the builder supplies the descriptor, not grayed, and path becomes the constant
	 * name plus the builder's text, used only in the log message.
	 */
	private static <T extends Enum<T> & IMFImageProvider> ImageDescriptor createSingleDescriptor(
			T imageProvider, Bundle bundle, boolean disabled) {
		ImageDescriptor descr = null;
		String path = imageProvider.getPath();
		if (!Strings.isNullOrEmpty(path)) {
			descr = AbstractUIPlugin.imageDescriptorFromPlugin(
					bundle.getSymbolicName(), path);
			if (descr != null && disabled) {
				descr = Images.newDisabledDescriptor(descr);
			}
		} else {
			IMFCustomImageDescriptorBuilder builder = imageProvider
					.getCustomImageDescriptorBuilder();
			path = new StringBuilder().append(imageProvider.name()).append(".")
					.append(builder).toString();
			descr = builder.get();
		}
		// each missing image is logged only once
		if (descr == null && MISSING_IMAGES.add(path)) {
			Logs.logError(
					null,
					String.format(
							"image %s (path=%s) not found in bundle %s",
							imageProvider.name(), path, bundle), bundle);
		}
		return descr;
	}

	/**
	 * Each overlay must be null or an enum constant because its key comes from getSingleKey, else
	 * IllegalArgumentException; base OPEN enabled with only a top-right overlay ERR of com.x.Ovl
	 * gives "com.x.Icons.OPEN.enabled||com.x.Ovl.ERR.enabled||.enabled".
	 */
	private static <T extends Enum<T> & IMFImageProvider> String getCompositeKey(
			T imageProvider, IImageProvider topLeftOverlayProvider,
			IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider,
			IImageProvider bottomLeftOverlayProvider, boolean disabled) {
		Preconditions.checkArgument(topLeftOverlayProvider == null
				|| topLeftOverlayProvider instanceof Enum);
		Preconditions.checkArgument(topRightOverlayProvider == null
				|| topRightOverlayProvider instanceof Enum);
		Preconditions.checkArgument(bottomRightOverlayProvider == null
				|| bottomRightOverlayProvider instanceof Enum);
		Preconditions.checkArgument(bottomLeftOverlayProvider == null
				|| bottomLeftOverlayProvider instanceof Enum);
		StringBuilder key = new StringBuilder();
		key.append(imageProvider != null ? getSingleKey(imageProvider, disabled) : "");
		key.append('|');
		key.append(topLeftOverlayProvider != null ? getSingleKey(
				(Enum<?>) topLeftOverlayProvider, disabled) : "");
		key.append('|');
		key.append(topRightOverlayProvider != null ? getSingleKey(
				(Enum<?>) topRightOverlayProvider, disabled) : "");
		key.append('|');
		key.append(bottomRightOverlayProvider != null ? getSingleKey(
				(Enum<?>) bottomRightOverlayProvider, disabled) : "");
		key.append('|');
		key.append(bottomLeftOverlayProvider != null ? getSingleKey(
				(Enum<?>) bottomLeftOverlayProvider, disabled) : "");
		key.append(disabled ? ".disabled" : ".enabled");
		return key.toString();
	}

	/**
	 * With no overlays the provider's own get or getDisabled answers; otherwise the composite
	 * descriptor is registered and the Image is read under the composite key.
	 */
	public static <T extends Enum<T> & IMFImageProvider> Image getImage(
			ImageRegistry registry, T imageProvider,
			IImageProvider topLeftOverlayProvider,
			IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider,
			IImageProvider bottomLeftOverlayProvider, boolean disabled) {
		Preconditions.checkNotNull(registry);
		Preconditions.checkNotNull(imageProvider);
		if (topLeftOverlayProvider == null && topRightOverlayProvider == null
				&& bottomRightOverlayProvider == null
				&& bottomLeftOverlayProvider == null) {
			if (disabled) {
				return imageProvider.getDisabled();
			}
			return imageProvider.get();
		}
		// requesting the descriptor makes sure the composite image is registered
		@SuppressWarnings("unused")
		ImageDescriptor imageDescr = MFImageProviders.getImageDescriptor(
				registry, imageProvider, topLeftOverlayProvider,
				topRightOverlayProvider, bottomRightOverlayProvider,
				bottomLeftOverlayProvider, disabled);
		String key = getCompositeKey(imageProvider, topLeftOverlayProvider,
				topRightOverlayProvider, bottomRightOverlayProvider,
				bottomLeftOverlayProvider, disabled);
		return registry.get(key);
	}

	public static <T extends Enum<T> & IMFImageProvider> ImageDescriptor getImageDescriptor(
			ImageRegistry registry, T imageProvider,
			IImageProvider topLeftOverlayProvider,
			IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider,
			IImageProvider bottomLeftOverlayProvider, boolean disabled) {
		Preconditions.checkNotNull(registry);
		Preconditions.checkNotNull(imageProvider);
		if (topLeftOverlayProvider == null && topRightOverlayProvider == null
				&& bottomRightOverlayProvider == null
				&& bottomLeftOverlayProvider == null) {
			if (disabled) {
				return imageProvider.getDisabledDescriptor();
			}
			return imageProvider.getDescriptor();
		}
		String key = getCompositeKey(imageProvider, topLeftOverlayProvider,
				topRightOverlayProvider, bottomRightOverlayProvider,
				bottomLeftOverlayProvider, disabled);
		ImageDescriptor imageDescr = registry.getDescriptor(key);
		if (imageDescr == null) {
			// The array follows DecorationOverlayIcon's quadrant order (top-left, top-right,
			// bottom-left, bottom-right), which differs from this method's parameter order; the
			// base is always the enabled image and the whole composite is grayed afterwards when
			// disabled.
			ImageDescriptor imageDescriptor = new DecorationOverlayIcon(
					imageProvider.get(),
					new ImageDescriptor[] {
							topLeftOverlayProvider != null ? topLeftOverlayProvider
									.getDescriptor() : null,
							topRightOverlayProvider != null ? topRightOverlayProvider
									.getDescriptor() : null,
							bottomLeftOverlayProvider != null ? bottomLeftOverlayProvider
									.getDescriptor() : null,
							bottomRightOverlayProvider != null ? bottomRightOverlayProvider
									.getDescriptor() : null });
			if (disabled) {
				imageDescriptor = Images.newDisabledDescriptor(imageDescriptor);
			}
			// Stored so later calls with the same providers and flag reuse this descriptor.
			registry.put(key, imageDescriptor);
			imageDescr = registry.getDescriptor(key);
		}
		return imageDescr;
	}

}
