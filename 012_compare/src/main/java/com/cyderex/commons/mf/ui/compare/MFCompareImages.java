package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Gives access to the images of the compare feature, as registered in the image registry of
 * {@link MFComparePlugin}.
 * 
 * @see MFImages.ImageKey
 */
public final class MFCompareImages {
  /**
   * Registry keys are the constant name, plus "/true" or "/false" for the enabled and disabled
   * variants, e.g. "NEXT_DIFF/false". Only some constants have both variants, so check which form
   * MFComparePlugin registers before choosing an accessor.
   */
  public enum Key implements MFImages.ImageKey {
    APPEND_DIFF_LEFT_TO_RIGHT,
    APPEND_DIFF_RIGHT_TO_LEFT,
    COPY_DIFF_LEFT_TO_RIGHT,
    COPY_DIFF_RIGHT_TO_LEFT,
    NEXT_DIFF,
    PREV_DIFF,
    PROPERTIES, 
    EXPORT_COMPARE_PROJECTS,
    EXCHANGE_ANCESTOR_TO_RIGHT,
    EXCHANGE_LEFT_TO_ANCESTOR,
    EXCHANGE_LEFT_TO_RIGHT,
    
    FILTER_INCOMING,
    FILTER_OUTGOING, 
    FILTER_CHANGING,
    FILTER_CONFLICTING,
    
    OVR_ADDITION_LEFT,
    OVR_ADDITION_RIGHT,
    OVR_ADDITION_CONFLICTING,
    OVR_DELETION_LEFT,
    OVR_DELETION_RIGHT,
    OVR_DELETION_CONFLICTING,
    OVR_CHANGE_LEFT,
    OVR_CHANGE_RIGHT,
    OVR_CHANGE_CONFLICTING,
    OVR_CHANGE_PROP_LEFT, 
    OVR_CHANGE_PROP_RIGHT, 
    OVR_CHANGE_PROP_CONFLICTING}

  /**
   * Returns an image given its key and its state.
   * 
   * @see #get(com.cyderex.commons.mf.ui.compare.MFCompareImages.Key)
   * @param key the image key.
   * @param enabled whether the enabled or the disabled image is wanted.
   * @return the image or <code>null</code> if the image is not yet loaded.
   */
  public static final Image get(
   MFCompareImages.Key key,
   boolean enabled) {
    // A null key gives null instead of failing.
    if (key == null) {
      return null;
    }
    // The plugin must be started, since getDefault() is null before start and after stop.
    return MFComparePlugin.getDefault().getImageRegistry().get(
     key.toString() + '/' + enabled);
  }

  /**
   * Returns the enabled or disabled descriptor, or null for a null key or an unregistered key.
   */
  public static final ImageDescriptor getDescriptor(
   MFCompareImages.Key key,
   boolean enabled) {
    if (key == null) {
      return null;
    }
    return MFComparePlugin.getDefault().getImageRegistry().getDescriptor(
     key.toString() + '/' + enabled);
  }

  /**
   * Returns an image given its key.
   * 
   * @param key the image key.
   * @return the image or <code>null</code> if the image is not yet loaded.
   */
  public static final Image get(MFCompareImages.Key key) {
    if (key == null) {
      return null;
    }
    // Looks up the bare constant name, so it only finds keys registered without the "/true" or
    // "/false" suffix.
    return MFComparePlugin.getDefault().getImageRegistry().get(key.toString());
  }

  /**
   * Returns an image descriptor given its key.
   * 
   * @param key the image key.
   * @return the image descriptor or <code>null</code> if the image is not yet loaded.
   */
  public static final ImageDescriptor getDescriptor(String key) {
    // The key is used exactly as given, so pass the full registry key, e.g. "NEXT_DIFF/true".
    if (key == null) {
      return null;
    }
    return MFComparePlugin.getDefault().getImageRegistry().getDescriptor(key);
  }
}
