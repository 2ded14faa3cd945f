/*
 * Builds an ImageDescriptor on request through its single get method.
 */
package com.cyderex.commons.mf.ui;

import org.eclipse.jface.resource.ImageDescriptor;

public interface IMFCustomImageDescriptorBuilder {

	public ImageDescriptor get();
}
