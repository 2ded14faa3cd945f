package com.cyderex.commons.startup.internal.dialogs;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class WRUIStartupImages {
	
	public static enum Key {
	  LICENSE_WIZBAN
	}
	
  private static ImageRegistry imageRegistry;

	
	
	
	
	// ========================================================
	// IMAGE INITIALIZATION
	// ========================================================
	
	private static final ImageRegistry getImageRegistry() {
		// The registry is built lazily on first use and the built-in image is registered at the
		// same time, so every getter sees it.
		if(imageRegistry == null) {
			// This must be assigned before registerImage runs: registerImage calls back into this
			// method, and a null field at that point would start the whole initialization again,
			// endlessly.
			imageRegistry = doCreateImageRegistry();
			registerImage(
        "com.cyderex.commons.startup", 
        "icons/full/wizban/license_wiz.png", 
        Key.LICENSE_WIZBAN.toString()
        ); //$NON-NLS-1$
		}
		return imageRegistry;
	}
	
	
	
	
	
	// ========================================================
	// IMAGE REGISTRY CREATION
	// ========================================================
	private static final ImageRegistry doCreateImageRegistry() {
		// The UI thread's display is preferred. Off that thread, the workbench display is used if
		// the workbench is running.
		if (Display.getCurrent() != null) {
			return new ImageRegistry(Display.getCurrent());
		}
		if (PlatformUI.isWorkbenchRunning()) {
			return new ImageRegistry(PlatformUI.getWorkbench().getDisplay());
		}
		// Neither display is available, so no registry can be created and the first image lookup
		// fails here.
		throw new SWTError(SWT.ERROR_THREAD_INVALID_ACCESS);
	}
	
	/**
	 * Resolves imagePath against the root of the bundle pluginId. A missing bundle or a bad path
	 * is logged and skipped rather than thrown.
	 */
	public static final void registerImage(String pluginId, String imagePath, String key) {
		Bundle bundle = Platform.getBundle(pluginId);
		if (bundle == null) {
			WRUIStartupPlugin.logException(
					new Exception("Unable to register image " + imagePath + " - Plug-in " + pluginId + " not found: "),  "com.cyderex.commons.startup"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		URL pluginURL = bundle.getEntry("/"); //$NON-NLS-1$
		try {
			registerImage(
					new URL(pluginURL, imagePath),
					key);
		}
		catch(MalformedURLException e) {
			WRUIStartupPlugin.logException(
					new Exception("Unable to register image " + imagePath + " - Wrong URL: " + imagePath),  "com.cyderex.commons.startup"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	private static final void registerImage(URL url, String key) {
		final ImageRegistry imageReg = getImageRegistry();
		if (imageReg == null) {
			WRUIStartupPlugin.logException(
					new Exception("Unable to find image registry"),  "com.cyderex.commons.startup"); //$NON-NLS-1$
			return;
		}
		// The first registration of a key wins. A second one is logged and leaves the existing
		// descriptor in place.
		if (imageReg.getDescriptor(key) == null) {
        final ImageDescriptor result = ImageDescriptor.createFromURL(url);
        imageReg.put(key, result);
		}
		else {
			WRUIStartupPlugin.logException(
					new Exception("Attempting to use twice the same image key " + key), "com.cyderex.commons.startup"); //$NON-NLS-1$
		}
	}
	
	
	
	
	
	// ========================================================
	// IMAGE AND DESCRIPTOR RETRIEVING
	// ========================================================
	
	/**
	 * Retrieving of an image defined through an <code>Key</code>
	 * 
	 * @param key A key that identifies an image.
	 */
	public static final Image get(Key key) {
  	  return get(key, null);
	}
	  
	/**
	 * Retrieving of an image defined through an <code>Key</code>
	 * and overlapped with some other
	 * 
	 * @param key A key that identifies an image.
	 * @param ovrKeys An array of keys that identify images used as overlays.
	 */
	public static final Image get(Key key, Key[] ovrKeys) {
		final ImageRegistry imageReg = getImageRegistry();
		// A null overlay array means a plain lookup. An empty array goes through the overlay path
		// but reduces to the plain key.
		if (ovrKeys == null) {
			return imageReg.get(key.toString());
		}
		else {
			final String newKey = getOverlayedKey(key, ovrKeys);
			final Image imageDescr = imageReg.get(newKey);
			if (imageDescr == null) {
				registerOverlayedImage(newKey, imageReg);
			}
			return imageReg.get(newKey);
		}
	}
	  
	/**
	 * Retrieving of an image descriptor defined through an <code>Key</code>
	 * 
	 * @param key A key that identifies an image descriptor.
	 */
	public static final ImageDescriptor getDescriptor(Key key) {
  	  return getDescriptor(key, null);
	}
	  
	/**
	 * Retrieving of an image descriptor defined through an <code>Key</code>
	 * and overlapped with some other
	 * 
	 * @param key A key that identifies an image.
	 * @param ovrKeys An array of keys that identify images used as overlays.
	 */
	public static final ImageDescriptor getDescriptor(Key key, Key[] ovrKeys) {
		final ImageRegistry imageReg = getImageRegistry();
		if (ovrKeys == null) {
			return imageReg.getDescriptor(key.toString());
		}
		else {
			final String newKey = getOverlayedKey(key, ovrKeys);
			final ImageDescriptor imageDescr = imageReg.getDescriptor(newKey);
			if (imageDescr == null) {
				registerOverlayedImage(newKey, imageReg);
			}
			return imageReg.getDescriptor(newKey);
		}
	}
	
	/**
	 * Overlayed images are not supported.
	 *  
	 * @param newKey an image key that would be pointing to the overlayed image
	 * @param imageReg image registry
	 * @throws RuntimeException always
	 */
	private static void registerOverlayedImage(String newKey, ImageRegistry imageReg) {
      throw new RuntimeException("Unsupported method"); //$NON-NLS-1$
	}
	
	
	// ========================================================
	// UTILITY: GET OVERLAYED KEY
	// ========================================================

	/**
	 * This method generates a key for an overlapped image composing an image defined through 
	 * an Key and a list of Keys that wanna be used as overlays (only the first four are used).
	 */
	private static final String getOverlayedKey(Key key, Key[] ovrKeys) {
		final StringBuffer buffer = new StringBuffer(key.toString());
		for(int i=0; i<ovrKeys.length && i<4; i++) {
			if(ovrKeys[i] != null) {
				buffer.append('|');
				buffer.append(ovrKeys[i].toString());
			}
			else {
				buffer.append("|.");
			}
		}
		for(int i=ovrKeys.length; i<4; i++) {
			buffer.append("|.");
		}
		// If all four slots are empty, the 8-character suffix is stripped, so the key equals the
		// plain key and finds the already registered image.
		if(buffer.toString().endsWith("|.|.|.|.")) {
				buffer.setLength(buffer.length() - 8);
		}
		return buffer.toString();
	}
	
}
