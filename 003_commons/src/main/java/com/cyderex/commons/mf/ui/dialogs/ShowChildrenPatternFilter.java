/*
 * Widens the standard pattern filter so that matching a node also keeps its whole subtree. An
 * element the base filter rejects is still shown when any of its ancestors matches the pattern by
 * its own text.
 */
package com.cyderex.commons.mf.ui.dialogs;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * A filter of tree dialogs that keeps, with the elements matching the typed pattern and their
 * parents, all the elements below a matching one.
 */
class ShowChildrenPatternFilter extends PatternFilter {

	@Override
	public boolean isElementVisible(Viewer viewer, Object element) {
		// The base filter already keeps elements that match and elements with a matching
		// descendant.
		if (super.isElementVisible(viewer, element)) {
			return true;
		}
		// Ancestors can be found only through a tree content provider. With any other viewer or
		// provider, the base result stands.
		if (viewer instanceof AbstractTreeViewer
				&& ((AbstractTreeViewer) viewer).getContentProvider() instanceof ITreeContentProvider) {
			ITreeContentProvider provider = (ITreeContentProvider) ((AbstractTreeViewer) viewer).getContentProvider();
			// Walks up until getParent returns null. For example, with the pattern "a" and the
			// tree a > b > c, c is kept because its ancestor a matches.
			for (Object parent = provider.getParent(element); parent != null; parent = provider.getParent(parent)) {
				// isLeafMatch tests the ancestor's own text only, so an ancestor kept just for a
				// matching child does not keep its other children.
				if (isLeafMatch(viewer, parent)) {
					return true;
				}
			}
		}
		return false;
	}
}
