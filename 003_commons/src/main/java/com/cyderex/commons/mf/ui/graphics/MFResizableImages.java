package com.cyderex.commons.mf.ui.graphics;

import com.google.common.base.Preconditions;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * Utility class allowing to obtain image descriptors to be used in model
 * editor facilities.
 * 
 */
public final class MFResizableImages {

	private static final boolean DEBUG = false;
	/*
	 * Private constants. 
	 */
	private static final char SEPARATOR = '|';
	/*
	 * Private static variables.
	 */
	private static final Map<String, Long> LAST_TIMESTAMP_MAP = new HashMap<String, Long>();
	private static final Map<UnmodifiablePair<String, ImageRegistry>, Collection<String>> DERIVED_FORMATS_MAP = new HashMap<UnmodifiablePair<String, ImageRegistry>, Collection<String>>();
	private static final Map<String, ImageDescriptor> DESCRIPTORS_MAP = new HashMap<String, ImageDescriptor>();
	private static final Map<String, Image> IMAGES_MAP = new HashMap<String, Image>();

	/**
	 * Return an <code>Image</code> representing passed parameters. If it does not
	 * exist, <code>null</code> will be returned when the generation of the image
	 * will no more be possible due to missing information (source image is 
	 * missing, etc.).
	 * @param ovrKeys array of four overlay image keys. Any element of the array
	 * can be set to "." and this means that it will be ignored.
	 * @return an 'Image'.
	 * @exception Exception thrown in case of error generating the image.
	 */
	public static final Image get(
			String workspaceFilePath,
			int width,
			int height,
			String[] ovrKeys,
			ImageRegistry ovrImageReg) throws Exception {

		/*
		 * Check arguments.
		 */
		Assert.isTrue(
				!StringUtils.isBlank(workspaceFilePath), 
				"Invalid blank path");
		String key = computeFullKey(workspaceFilePath, width, height, ovrKeys);
		Image image = IMAGES_MAP.get(key);
		if (image == null) {
			ImageDescriptor imageDescr = getDescriptor(
					workspaceFilePath, width, height, ovrKeys, ovrImageReg);
			if (imageDescr == null) {
				return null;
			}
			else {
				image = imageDescr.createImage();
				IMAGES_MAP.put(key, image);
			}
		}
		return IMAGES_MAP.get(key);
	}
	
	/**
	 * Return an <code>ImageDescriptor</code> representing passed parameters.
	 * @param workspaceFilePath workspace-relative file path.
	 * @param ovrKeys array of four overlay image keys. Any element of the array
	 * can be set to "." and this means that it will be ignored.
	 * @return an 'ImageDescriptor'.
	 * @exception Exception thrown in case of error generating the image descriptor.
	 */
	public static final ImageDescriptor getDescriptor(
			String workspaceFilePath,
			int width,
			int height,
			String[] ovrKeys,
			ImageRegistry ovrImageReg) throws Exception {
	
		/*
		 * Check arguments.
		 */
		Assert.isTrue(
				!StringUtils.isBlank(workspaceFilePath), 
				"Invalid blank path");
		String key = computeFullKey(workspaceFilePath, width, height, ovrKeys);
		ImageDescriptor imageDescr = DESCRIPTORS_MAP.get(key);
		if (imageDescr == null) {
			registerResizableImage(key, ovrImageReg);
		}
		return DESCRIPTORS_MAP.get(key);
	}

	/**
	 * Builds the cache key "path|width|height|tl|tr|br|bl", padding missing overlay keys with "."
	 * and ignoring any beyond four. E.g. ("img/a.png", 16, 16, {"x"}) gives
	 * "img/a.png|16|16|x|.|.|.". A path or overlay key containing '|' yields a key that
	 * registerResizableImage cannot parse.
	 */
	private static final String computeFullKey(
			String workspaceFilePath,
			int width,
			int height,
			String[] ovrKeys) {
		
		String[] newOvrKeys = new String[4];
		for (int i = 0; i < newOvrKeys.length; i ++) {
			newOvrKeys[i] = (ovrKeys == null) || (ovrKeys.length <= i)? 
					".": ovrKeys[i];
		}
		return workspaceFilePath +
				SEPARATOR + width +
				SEPARATOR + height +
				SEPARATOR + 
				StringUtils.join(newOvrKeys, SEPARATOR);
	}
	
	private static final void registerResizableImage(
			String key, ImageRegistry ovrImageReg) throws MalformedURLException {
		
		String[] parts = null;
		String workspaceFilePath = "";
		int width = 1;
		int height = 1;
		try {
			parts = StringUtils.split(key, SEPARATOR);
			// Seven parts: path, width, height and the four overlay keys in the order top-left,
			// top-right, bottom-right, bottom-left.
			Assert.isTrue(parts.length == 7);
			workspaceFilePath = parts[0];
			// A non-numeric size makes this throw, which is rethrown below as
			// IllegalArgumentException with the offending key.
			width = new Integer(parts[1]);
			height = new Integer(parts[2]);
		}
		catch (Throwable t) {
			throw new IllegalArgumentException(
					"Expecting a key with the following format: " +
					"workspace-file-path | " +
					"width | " +
					"height | " +
					"top-left ovr. | " +
					"top-right ovr. | " +
					"bottom-right ovr. | " +
					"bottom-left ovr. " +
					"  Error key = " + key);
		}

		/*
		 * Obtain overlay images. 
		 */
		boolean overlayed = false;
		ImageDescriptor[] overlayImgs = new ImageDescriptor[4];
		for (int i=0; i < overlayImgs.length; i++) {
			ImageDescriptor overDescr = null;
			String ovrKey = parts[3 + i];
			if (!".".equals(ovrKey)) {
				overlayed = true;
				// The registry is only read for keys other than ".", so a null registry works as
				// long as no overlay is requested.
				overDescr = ovrImageReg.getDescriptor(ovrKey);
				if (overDescr == null) {
					// A missing overlay is only logged; its slot stays null and that corner is
					// left empty when drawing.
					System.err.println("Image not found for key '" + ovrKey + "'");
				}
			}
			overlayImgs[i] = overDescr;
		}

		/*
		 * Handle the map storing derived formats.
		 */
		UnmodifiablePair<String, ImageRegistry> pair = new 
				UnmodifiablePair<String, ImageRegistry>(workspaceFilePath, ovrImageReg);
		// Keys created here are grouped by path and registry so validateResizableImages can drop
		// every entry made from one file at once.
		Collection<String> derivedKeys = DERIVED_FORMATS_MAP.get(pair);
		if (derivedKeys == null) {
			derivedKeys = new HashSet<String>();
			DERIVED_FORMATS_MAP.put(pair, derivedKeys);
		}
		
		/*
		 * Obtain base file path descriptor.
		 */
		IResource file = ResourcesPlugin.getWorkspace().
				getRoot().
				findMember(workspaceFilePath);
		// The path must name an existing workspace file; otherwise an assertion failure is thrown
		// before anything is cached.
		Assert.isTrue(
				file instanceof IFile, 
				"File '" + workspaceFilePath + "' not found.");
		
		// Record timestamp.
		LAST_TIMESTAMP_MAP.put(workspaceFilePath, file.getModificationStamp());

		// The unscaled file descriptor is cached under the bare path and shared by every size and
		// overlay variant of that file.
		ImageDescriptor fileDescr = DESCRIPTORS_MAP.get(workspaceFilePath);
		if (fileDescr == null) {
			URL url = file.getLocationURI().toURL();
			fileDescr = ImageDescriptor.createFromURL(url);
			DESCRIPTORS_MAP.put(workspaceFilePath, fileDescr);
			derivedKeys.add(workspaceFilePath);
		}
		
		/*
		 * Create new resizable descriptor.
		 */
		String baseKey = workspaceFilePath +
				SEPARATOR  + width +
				SEPARATOR  + height +
				StringUtils.repeat(
						SEPARATOR + "." , 
						4);
		// baseKey is the full key with all overlays set to ".", so one resized descriptor serves
		// all overlay variants of the same size. Only this method stores under such a key, so the
		// cast holds.
		ResizableDescriptor resizableDescriptor = 
				(ResizableDescriptor) DESCRIPTORS_MAP.get(baseKey);
		if (resizableDescriptor == null) {
			resizableDescriptor = new ResizableDescriptor(
					fileDescr, 
					width, 
					height);
			DESCRIPTORS_MAP.put(baseKey, resizableDescriptor);
			derivedKeys.add(baseKey);
		}
		
		/*
		 * Build the overlayed descriptor.
		 */
		if (overlayed) {
			
			DESCRIPTORS_MAP.put(
					key,
					new OverlayedImageDescriptor(
					resizableDescriptor, 
					overlayImgs, 
					new Point(width, height)));
			derivedKeys.add(key);
		}

		/*
		 * Other check:
		 */
		else {
			// Without overlays the requested key already has the base format, so the descriptor
			// stored under baseKey is the one the caller looks up.
			Assert.isTrue(baseKey.equals(key));
		}
	}
	
	/**
	 * Checks if a bunch of resizable images exists and if at least one has
	 * been modified, removes all the resizable images and descriptors.
	 */
	public static final void validateResizableImages(
			String workspaceFilePath,
			ImageRegistry ovrImageReg) throws Exception {

		/*
		 * Check timestamp.
		 */
		Long lastTimestamp = LAST_TIMESTAMP_MAP.get(workspaceFilePath);
		// With no recorded stamp the method goes on to the removal step.
		if (lastTimestamp != null) {
			IResource file = ResourcesPlugin.getWorkspace().
					getRoot().
					findMember(workspaceFilePath);
			// A missing or inaccessible file is treated as changed, so its cached entries are
			// removed.
			if ((file != null) && (file.isAccessible())) {
				long timestamp = file.getModificationStamp();
				if (timestamp == lastTimestamp) {
					return;
				}
			}
		}
		
		/*
		 * Check arguments.
		 */
		Assert.isTrue(
				!StringUtils.isBlank(workspaceFilePath), 
				"Invalid blank path");
		UnmodifiablePair<String, ImageRegistry> pair = new 
				UnmodifiablePair<String, ImageRegistry>(workspaceFilePath, ovrImageReg);
		Collection<String> derivedKeys = DERIVED_FORMATS_MAP.get(pair);
		if ((derivedKeys == null) || (derivedKeys.isEmpty())) {
			return;
		}
		
		/*
		 * Remove everything.
		 */
		for (String key: derivedKeys) {
			// Removes the bare file, resized and overlaid entries. The next get or getDescriptor
			// rebuilds them and records a new stamp.
			DESCRIPTORS_MAP.remove(key);
			IMAGES_MAP.remove(key);
		}
}

	
	/**
	 * Scales the base image to fit inside width x height while keeping its aspect ratio, then
	 * centers it.
	 */
	private static final class ResizableDescriptor extends AlphaCompositeImageDescriptor {

		private final ImageDescriptor baseImageDescriptor;
		private final ImageData imageData;
		private final Point size;
		
		public ResizableDescriptor(ImageDescriptor baseImageDescriptor, int width, int height) {
			this.baseImageDescriptor = Preconditions.checkNotNull(baseImageDescriptor);
			imageData = null;
			this.size = new Point(width, height);
			Assert.isTrue(width > 0, "Width must be > 0");
			Assert.isTrue(height > 0, "Height must be > 0");
		}
		
		public ResizableDescriptor(ImageData imageData, int width, int height) {
			baseImageDescriptor = null;
			this.imageData = Preconditions.checkNotNull(imageData);
			this.size = new Point(width, height);
			Assert.isTrue(width > 0, "Width must be > 0");
			Assert.isTrue(height > 0, "Height must be > 0");
		}
		
		protected Point getSize() {
			return size;
		}

		protected void drawCompositeImage(int width, int height) {
			
			// Obtain background image data.
			ImageData bg = baseImageDescriptor != null ?
				baseImageDescriptor.getImageData() :
				imageData;
			
			// Compute ratios
			float ratioWidth = (float) width / (float) bg.width;
			float ratioHeight = (float) height / (float) bg.height;
			// The smaller ratio keeps the whole image inside the box. E.g. a 32x16 source into
			// 16x16 gives ratio 0.5, so 16x8 drawn at (0, 4).
			float ratio = Math.min(ratioWidth, ratioHeight);
			
			// Compute resized sizes.
			int newWidth = (int) Math.max(bg.width * ratio, 1);
			// The floor of 1 keeps scaledTo from receiving a zero size when one side shrinks below
			// a pixel.
			int newHeight = (int) Math.max(bg.height * ratio, 1);

			// Resize image data.
			bg = bg.scaledTo(newWidth, newHeight);
			
			// Compute draw position.
			int x = (width - bg.width) / 2;
			// Integer division puts any odd leftover pixel on the right or bottom.
			int y = (height - bg.height) / 2;
			
			// Draw image.
			drawImage(bg, x, y);
		}
	}
}
