/*
 * Orders the children of a model tree node by the category of each element's public type, then by
 * label. The order is usable both as a Comparator and as a JFace ViewerComparator.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.IMFElement;

import java.util.Comparator;

import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Order of the children of a node in the tree of one model: by category of the element's public
 * type first, then by label.
 */
public interface IMFTreeChildrenComparator extends Comparator<Object> {

	int compare(Object elem1, Object elem2);

	/**
	 * The same order for a JFace viewer.
	 */
	ViewerComparator asViewerComparator();

	/**
	 * The category of the public type; lower categories come first.
	 */
	int getCategory(Class<? extends IMFElement> publicType);
}
