/*
 * Configures tree nodes for an element type: label text and image, double clicks, model children
 * and the container edit policy.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

import org.eclipse.gef.EditPolicy;
import org.eclipse.swt.graphics.Image;

public interface IMFTreeNodeConfig<E extends IMFElement> extends IMFDirectEditHandlerProvider {
	String getText(IMFElement elem);

	Image getImage(IMFElement elem);

	IMFDoubleClickHandler getDoubleClickHandler();

	List<?> getModelChildren(E element);

	EditPolicy createTreeContainerEditPolicy();
}
