/*
 * Declares the labels and images one model's elements get, both for the element itself and for its
 * kind, with the widths past which texts are abbreviated. getModelId names the model the provider
 * serves.
 */
package com.cyderex.commons.mf.ui.viewers;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the elements of one model, registered in the MF UI registry under the model id.
 */
public interface IMFElementLabelProvider extends ILabelProvider {

	/**
	 * Width in characters past which labels are abbreviated.
	 */
	int DEFAULT_ABBREVIATE_WIDTH = 40;

	/**
	 * Width in characters past which texts shown in the property views are abbreviated; zero or
	 * less shows them whole.
	 */
	int PROPERTY_ABBREVIATE_WIDTH = 60;

	String getModelId();

	ILabelProvider getLabelProvider();

	/**
	 * Redeclared from ILabelProvider, so element labels come through the same calls a JFace viewer
	 * makes.
	 */
	String getText(Object element);

	Image getImage(Object element);

	/**
	 * The text of the element's kind rather than of the element itself.
	 */
	String getGenericText(Object object);

	/**
	 * The image of the element's kind rather than of the element itself.
	 */
	Image getGenericImage(Object object);

	/**
	 * The text of the element ids the given reference value names.
	 */
	String getIdRefsValue(Object element);

	/**
	 * Adds the element's decorations to the styled label text.
	 */
	void decorate(StyledString text, Object element);
}
