package com.cyderex.commons.mf.ui;

/**
 * A class that implements this interface can be used at initialization time
 */
public interface IMFUIInitializer2 {

	/**
	 * Registers the image found at path under imageKey for the given bundle.
	 */
	public void registerImage(String bundleId, MFImages.ImageKey imageKey, String path);
	
}
