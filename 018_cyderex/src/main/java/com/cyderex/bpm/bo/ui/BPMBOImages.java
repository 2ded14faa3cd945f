/*
 * Looks up images and image descriptors in the bpmbo image registry by key, optionally combined
 * with up to four overlay keys. With overlays, a composite key is built, and on the first request
 * MFImages.registerOverlayedImage is asked to register it in the same registry before the second
 * lookup.
 */
package com.cyderex.bpm.bo.ui;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIRegistry;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public final class BPMBOImages {
	public static enum Key {
	}

	public static final Image get(Key key) {
		return get(key, null);
	}

	public static final Image get(Key key, Key[] ovrKeys) {
		ImageRegistry imageReg = MFUIRegistry.getImageRegistry("bpmbo");
		// Without overlays, the plain key name is looked up directly.
		if (ovrKeys == null) {
			return imageReg.get(key.toString());
		}
		String newKey = getOverlayedKey(key, ovrKeys);
		Image imageDescr = imageReg.get(newKey);
		if (imageDescr == null) {
			MFImages.registerOverlayedImage(newKey, imageReg);
		}
		return imageReg.get(newKey);
	}

	public static final ImageDescriptor getDescriptor(Key key) {
		return getDescriptor(key, null);
	}

	public static final ImageDescriptor getDescriptor(Key key, Key[] ovrKeys) {
		ImageRegistry imageReg = MFUIRegistry.getImageRegistry("bpmbo");
		if (ovrKeys == null) {
			return imageReg.getDescriptor(key.toString());
		}
		String newKey = getOverlayedKey(key, ovrKeys);
		ImageDescriptor imageDescr = imageReg.getDescriptor(newKey);
		if (imageDescr == null) {
			MFImages.registerOverlayedImage(newKey, imageReg);
		}
		return imageReg.getDescriptor(newKey);
	}

	/**
	 * Builds the composite key as the base name followed by four '|'-separated slots, each holding
	 * an overlay name or '.' for none, and overlays past the fourth are ignored. For example, base
	 * A with overlays [B, null] gives A|B|.|.|. in this scheme.
	 */
	private static final String getOverlayedKey(Key key, Key[] ovrKeys) {
		StringBuffer buffer = new StringBuffer(key.toString());
		for (int i = 0; i < ovrKeys.length && i < 4; i++) {
			buffer.append('|');
			if (ovrKeys[i] != null) {
				buffer.append(ovrKeys[i].toString());
			} else {
				buffer.append('.');
			}
		}
		// Pads the key with empty slots when fewer than four overlays are given.
		for (int i = ovrKeys.length; i < 4; i++) {
			buffer.append("|.");
		}
		// When all four slots are empty, the 8-character suffix is cut, so A with [null] becomes
		// plain A and shares the unoverlayed entry.
		if (buffer.toString().endsWith("|.|.|.|.")) {
			buffer.setLength(buffer.length() - 8);
		}
		return buffer.toString();
	}
}
