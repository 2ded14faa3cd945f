/*
 * Treats a viewer input as a flat list. getElements unpacks a collection or an array, and the
 * remaining methods report that no element has children or a parent, so a tree viewer shows a
 * single level.
 */
package com.cyderex.commons.mf.ui.dialogs;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the list dialogs' tree viewers: the input collection or array as a flat list of
 * elements without children.
 */
class ListSelectionContentProvider implements ITreeContentProvider {

	/**
	 * One shared empty array serves every no-elements answer.
	 */
	private static final Object[] NONE = new Object[0];

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Collection) {
			// A collection is copied into a new array in its iteration order.
			return ((Collection<?>) inputElement).toArray();
		}
		if (inputElement instanceof Object[]) {
			// An array input is returned as it is, not copied.
			return (Object[]) inputElement;
		}
		// Any other input, null included, shows no elements.
		return NONE;
	}

	public Object[] getChildren(Object parentElement) {
		return NONE;
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		return false;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
