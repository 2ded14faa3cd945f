package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

public interface IMFTreeNodePresentation {
	String getText(IMFElement e);

	/**
	 * This overload also receives the resource, so the text can depend on it.
	 */
	String getText(IMFElement e, IResource r);

	Image getImage(IMFElement e);

	/**
	 * By default the children are kept as they are.
	 */
	default List<?> processModelChildren(List<?> modelChildren) {
		return modelChildren;
	}
}
