/*
 * Gives the title text and image for a model element.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.swt.graphics.Image;

public interface IMFTitlePresentation {
	String getText(IMFElement e);

	Image getImage(IMFElement e);
}
