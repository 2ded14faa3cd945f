/*
 * Extends IImageProvider with a path string and a custom image descriptor builder.
 */
package com.cyderex.commons.mf.ui;

import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;

public interface IMFImageProvider extends IImageProvider {
		
	public String getPath();
	
	public IMFCustomImageDescriptorBuilder getCustomImageDescriptorBuilder();
}
