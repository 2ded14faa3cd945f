/*
 * Keeps a tree node visible when the subclass accepts it, or when any node below it is accepted.
 * Nodes below are reached through the viewer's tree content provider.
 */
package com.cyderex.bpm.ui.viewers;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filters the BPM tree (projects, files, model elements) of the selection dialogs down to the
 * elements a subclass accepts: a node stays when it or something below it is accepted.
 */
public abstract class BPMTreeFilter extends ViewerFilter {

	/**
	 * Whether the element itself is offered.
	 */
	public abstract boolean acceptElement(IMFElement element);

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof IMFElement && acceptElement((IMFElement) element)) {
			return true;
		}
		// Without a tree content provider no children can be walked, so only elements accepted
		// directly pass.
		IContentProvider contentProvider = viewer instanceof ContentViewer ? ((ContentViewer) viewer).getContentProvider() : null;
		if (contentProvider instanceof ITreeContentProvider) {
			// The walk goes depth first and stops at the first accepted descendant. A rejected
			// node with no accepted descendant has its whole subtree walked each time select asks
			// about it.
			for (Object child : ((ITreeContentProvider) contentProvider).getChildren(element)) {
				if (select(viewer, element, child)) {
					return true;
				}
			}
		}
		return false;
	}
}
