/*
 * Looks up images and image descriptors by key in the "bpmroles" image registry, optionally
 * combined with up to four overlay keys. For overlays, a composite registry key is built. When the
 * registry lacks that key, MFImages.registerOverlayedImage is asked to register it before the
 * lookup is repeated.
 */
package com.cyderex.bpm.roles.ui;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIRegistry;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Provides handles to images for use in UI classes.
 */
public final class BPMRolesImages {
	public enum Key {
	}

	public static final Image get(Key key) {
		return get(key, null);
	}
	
	public static final Image get(Key key, Key[] ovrKeys) {
		final ImageRegistry imageReg = MFUIRegistry.getImageRegistry("bpmroles");
		if (ovrKeys == null) {
			return imageReg.get(key.toString());
		} else {
			final String newKey = getOverlayedKey(key, ovrKeys);
			Image imageDescr = imageReg.get(newKey);
			if (imageDescr == null) {
				MFImages.registerOverlayedImage(newKey, imageReg);
			}
			return imageReg.get(newKey);
		}
	}

	public static final ImageDescriptor getDescriptor(Key key) {
		return getDescriptor(key, null);
	}
	
	public static final ImageDescriptor getDescriptor(Key key, Key[] ovrKeys) {
		final ImageRegistry imageReg = MFUIRegistry.getImageRegistry("bpmroles");
		if (ovrKeys == null) {
			return imageReg.getDescriptor(key.toString());
		} else {
			final String newKey = getOverlayedKey(key, ovrKeys);
			ImageDescriptor imageDescr = imageReg.getDescriptor(newKey);
			if (imageDescr == null) {
				MFImages.registerOverlayedImage(newKey, imageReg);
			}
			return imageReg.getDescriptor(newKey);
		}
	}

	/**
	 * Builds "key|o1|o2|o3|o4", using "." for a null or absent overlay, and ignores overlays past
	 * the fourth. For example, key A with overlays [B] gives "A|B", and the padding loop then adds
	 * "|." three times to give "A|B|.|.|.". An empty overlay array gives "A|.|.|.|.", whose
	 * all-empty suffix is stripped back to "A", so it shares the plain key's entry.
	 */
	private final static String getOverlayedKey(Key key, Key[] ovrKeys) {
		final StringBuffer buffer = new StringBuffer(key.toString());
		// at most four overlay positions
		for (int i = 0; i < ovrKeys.length && i < 4; i++) {
			buffer.append('|');
			if (ovrKeys[i] != null) {
				buffer.append(ovrKeys[i].toString());
			} else {
				buffer.append('.');
			}
		}
		for (int i = ovrKeys.length; i < 4; i++) {
			buffer.append("|.");
		}

		if (buffer.toString().endsWith("|.|.|.|.")) {
			buffer.setLength(buffer.length() - "|.|.|.|.".length());
		}
		return buffer.toString();
	}
}
