/*
 * Orders the grid tree's children by unwrapping content-unit nodes to their IContentUnit and
 * passing both sides to WebMLTreeChildrenComparator, so wrapped units sort among pages and
 * alternatives just as the plain elements would.
 */
package com.cyderex.ide.ui.grid.views;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.Comparator;

public class GridPageChildrenComparator implements Comparator<Object> {

	public static final GridPageChildrenComparator INSTANCE = new GridPageChildrenComparator();

	private GridPageChildrenComparator() {
		// NOP
	}

	public int compare(Object obj1, Object obj2) {
		// An object that is neither kind, such as a custom-location node, is passed on as null.
		IMFElement elem1 = null, elem2 = null;
		if (obj1 instanceof IMFElement) {
			elem1 = (IMFElement) obj1;
		} else if (obj1 instanceof GridTreeNodes.ContentUnit) {
			elem1 = ((GridTreeNodes.ContentUnit) obj1).getContentUnit();
		}
		if (obj2 instanceof IMFElement) {
			elem2 = (IMFElement) obj2;
		} else if (obj2 instanceof GridTreeNodes.ContentUnit) {
			elem2 = ((GridTreeNodes.ContentUnit) obj2).getContentUnit();
		}
		return WebMLTreeChildrenComparator.INSTANCE.compare(elem1, elem2);
	}

}
