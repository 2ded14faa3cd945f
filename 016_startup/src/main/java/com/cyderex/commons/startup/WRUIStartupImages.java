package com.cyderex.commons.startup;

import com.cyderex.commons.eclipse.core.runtime.Logs;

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

/**
 * Lazily built registry of this plugin's images, keyed by Key constant names.
 */
public class WRUIStartupImages {

  public enum Key {
    LICENSE_WIZBAN, CLOSE, CLOSE_HOT, REFRESH, START
  }

  private static ImageRegistry imageRegistry = null;

  /**
   * Returns image registry where images for this plugin are defined.
   *
   * <p>
   *   Every image registered here has a key and is accessed using this key. It is possible to register same image
   *   with multiple keys and have different effects between instances of images obtained with different keys.
   * </p>
   *
   * @return registry where images are registered
   */
  private static ImageRegistry getImageRegistry() {
    // The images must belong to the SWT thread
    if (imageRegistry == null) {
      // The field must be assigned before the registrations below. Each registerImage calls
      // getImageRegistry and would otherwise re-enter this branch.
      imageRegistry = doCreateImageRegistry();

      // NOTA BENE: Ricordarsi di aggiornare la enum Key con le nuove icone registrate qui.
      registerImage("com.cyderex.commons.startup", "icons/full/wizban/license_wiz.png", Key.LICENSE_WIZBAN.toString());
      // get(Key) returns null for any Key constant not registered here.
      registerImage("com.cyderex.commons.startup", "icons/full/ctool16/close.png", Key.CLOSE.toString());
      registerImage("com.cyderex.commons.startup", "icons/full/ctool16/close_hot.png", Key.CLOSE_HOT.toString());
      registerImage("com.cyderex.commons.startup", "icons/full/ctool16/start.png", Key.START.toString());
      registerImage("com.cyderex.commons.startup", "icons/full/ctool16/refresh.png", Key.REFRESH.toString());
    }
    return imageRegistry;
  }

  /**
   * Create image registry for images of this plugin.
   *
   * @return new instance of image registry
   */
  private static final ImageRegistry doCreateImageRegistry() {
    // The current thread's display is preferred, then the workbench display. Without either, an
    // SWTError for invalid thread access is thrown.
    if (Display.getCurrent() != null) {
      return new ImageRegistry(Display.getCurrent());
    }
    else if (PlatformUI.isWorkbenchRunning()) {
      return new ImageRegistry(PlatformUI.getWorkbench().getDisplay());
    }
    else {
      throw new SWTError(SWT.ERROR_THREAD_INVALID_ACCESS);
    }
  }

  /**
   * Registers specified image to image registry if not already registered.
   * If image is already registered then an error is logged.
   *
   * @param intdent Plugin identifier which contains the image
   * @param imageName the name of the image file
   * @param key the key to be used to access the image in image registry
   */
  public static final void registerImage(String intdent, String imageName, String key) {
    // Searches the bundle
    Bundle bundle = Platform.getBundle(intdent);
    // A missing bundle is logged and the image skipped; no exception reaches the caller.
    if (bundle == null) {
      Logs.logError(new Exception("Unable to register image " + imageName + " - Plug-in " + intdent + " not found: "), WRUIStartupPlugin.getDefault().getBundle());
      return;
    }
    // imageName is resolved relative to the bundle root entry.
    URL pluginURL = bundle.getEntry("/");
    try {
      // Lookup the image
      URL imageURL = new URL(pluginURL, imageName);
      registerImage(imageURL, key);
    }
    catch (MalformedURLException e) {
      Logs.logError(new Exception("Unable to register image " + imageName + " - Wrong URL: " + imageName), WRUIStartupPlugin.getDefault().getBundle());
    }
  }

  private static final void registerImage(URL imageName, String key) {
    ImageRegistry imgRegs = getImageRegistry();
    if (imgRegs == null) {
      Logs.logError(new Exception("Unable to find image registry"), WRUIStartupPlugin.getDefault().getBundle());
    }
    else if (imgRegs.getDescriptor(key) == null) {
      // Only a descriptor is stored. The registry creates the Image on first get and owns it, so
      // callers must not dispose it.
      ImageDescriptor result = ImageDescriptor.createFromURL(imageName);
      imgRegs.put(key, result);
    }
    else {
      Logs.logError(new Exception("Attempting to use twice the same image key " + key), WRUIStartupPlugin.getDefault().getBundle());
    }
  }

  /**
   * Returns image for specified key.
   *
   * <p>
   *   Key should be a valid key for an image registered with this plugin to image registry.
   * </p>
   *
   * @param key the key for which image should be returned
   * @return image associated to specified key
   */
  public static final Image get(Key key) {
    return get(key, null);
  }

  /**
   * Returns image for specified key to use as a overlay to a base image.
   *
   * @param key the key for which image should be returned
   * @param ovrKeys array of keys to be used as images to be overlayed on top of the key one
   * @return image associated to specified key
   */
  public static final Image get(Key key, Key[] ovrKeys) {
    ImageRegistry imgRegs = getImageRegistry();
    // An empty array is not the same as null here. It still produces an overlay key, which is
    // stripped back to the base key.
    if (ovrKeys == null) {
      return imgRegs.get(key.toString());
    }
    else {
      String newKey = getOverlayedKey(key, ovrKeys);
      Image image = imgRegs.get(newKey);
      if (image == null) {
        registerOverlayedImage(newKey, imgRegs);
      }
      return imgRegs.get(newKey);
    }
  }

  /**
   * Returns descriptor for specified key.
   *
   * <p>
   *   Key should be a valid key for an image registered with this plugin to image registry.
   * </p>
   *
   * @param key the key for which image should be returned
   * @return image descriptor associated to specified key
   */
  public static final ImageDescriptor getDescriptor(Key key) {
    return getDescriptor(key, null);
  }

  /**
   * Returns descriptor for specified key.
   *
   * <p>
   *   Key should be a valid key for an image registered with this plugin to image registry.
   * </p>
   *
   * @param key the key for which image should be returned
   * @return image descriptor associated to specified key
   */
  public static final ImageDescriptor getDescriptor(Key key, Key[] ovrKeys) {
    ImageRegistry imgRegs = getImageRegistry();
    if (ovrKeys == null) {
      return imgRegs.getDescriptor(key.toString());
    }
    else {
      String newKey = getOverlayedKey(key, ovrKeys);
      // Searches for the overlayed image. If not found, lookup for it in the registry
      // and register it if not already there
      ImageDescriptor imageDescr = imgRegs.getDescriptor(newKey);
      if (imageDescr == null) {
        registerOverlayedImage(newKey, imgRegs);
      }
      return imgRegs.getDescriptor(newKey);
    }
  }

  private static void registerOverlayedImage(String newKey, ImageRegistry imgRegs) {
    throw new RuntimeException("Unsupported method");
  }

  // Builds a key of the form "KEY|OVR1|OVR2|OVR3|OVR4", using '.' for missing overlays
  private static final String getOverlayedKey(Key key, Key[] ovrKeys) {
    // (CLOSE, [START]) gives "CLOSE|START|.|.|.". Overlays beyond the fourth are ignored.
    StringBuffer buffer = new StringBuffer(key.toString());
    for (int i = 0; i < ovrKeys.length && i < 4; i++) {
      buffer.append('|');
      if (ovrKeys[i] != null) {
        buffer.append(ovrKeys[i].toString());
      }
      else {
        buffer.append('.');
      }
    }
    for (int i = ovrKeys.length; i < 4; i++) {
      buffer.append("|.");
    }
    // Only a key whose four overlays are all missing is trimmed back to the base key, e.g.
    // "CLOSE|.|.|.|." becomes "CLOSE". It then shares the base image's entry. Partial placeholders
    // stay.
    if (buffer.toString().endsWith("|.|.|.|.")) {
      buffer.setLength(buffer.length() - 8);
    }
    return buffer.toString();
  }

}
