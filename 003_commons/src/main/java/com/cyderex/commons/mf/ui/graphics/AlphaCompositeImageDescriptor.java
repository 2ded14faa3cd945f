/*
 * An abstract base with only a protected no-argument constructor; subclasses supply getSize and
 * drawCompositeImage, the two abstract methods inherited from CompositeImageDescriptor.
 */
package com.cyderex.commons.mf.ui.graphics;

import org.eclipse.jface.resource.CompositeImageDescriptor;

/**
 * Base of the MF composite image descriptors: subclasses give the size and draw their layers
 * with {@link #drawImage(org.eclipse.swt.graphics.ImageData, int, int)}, which blends each layer
 * into the composite through its alpha channel, so the transparent parts of an overlay leave the
 * layers below visible.
 */
public abstract class AlphaCompositeImageDescriptor extends CompositeImageDescriptor {

	protected AlphaCompositeImageDescriptor() {
	}
}
