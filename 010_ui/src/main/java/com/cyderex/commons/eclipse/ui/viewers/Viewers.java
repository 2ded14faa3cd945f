package com.cyderex.commons.eclipse.ui.viewers;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This class provides utility methods to work with {@link Viewer}.
 */
public final class Viewers {
	private Viewers() {
		// utility class
	}
	
	/**
	 * Selects the specified element in the given viewer and reveal it.
	 * @param viewer a viewer 
	 * @param elem element to select and reveal
	 */
	public static void selectAndReveal(final Viewer viewer, final @Nullable Object elem) {
		// A null element leaves the current selection untouched instead of clearing it.
		if (elem==null) {
			return;
		}
		viewer.setSelection(new StructuredSelection(elem), true);
	}
	
	/**
	 * Returns a new {@link ViewerFilter} that only accepts the given resources.
	 */
	public static ViewerFilter newWorkbenchViewerFilter(Iterable<? extends IResource> resources) {
		return new WorkbenchViewerFilter(resources);
	}

	/**
	 * Add a default {@link ICheckStateListener}.
	 */
	public static void addDefaultCheckStateListener(CheckboxTreeViewer treeViewer) {
		treeViewer.addCheckStateListener(new DefaultCheckStateHandler());
	}
	
	/**
	 * Filter accepting only the elements contained in a fixed set of resources.
	 */
	private static final class WorkbenchViewerFilter extends ViewerFilter {
		private Set<? extends IResource> resources;
		
		public WorkbenchViewerFilter(Iterable<? extends IResource> resources) {
			// The filter keeps its own copy, so later changes to the passed iterable do not affect
			// it. Guava's copyOf rejects null entries with an exception.
			this.resources = ImmutableSet.copyOf(resources);
		}
		
		@Override
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			// The filter runs at each tree level, so an element is hidden whenever any of its
			// ancestors is not in the set.
			return resources.contains(element);
		}
	}
	
	
	
	/**
	 * Checks all given elements first. Then each one's children and parent gray state are brought
	 * in line through DefaultCheckStateHandler.
	 */
	public static void setDefaultCheckedElements(CheckboxTreeViewer treeViewer, Object[] elementsToSelect) {
		treeViewer.setCheckedElements(elementsToSelect);
		for (Object elem : elementsToSelect) {
			DefaultCheckStateHandler.updateChild(treeViewer, elem, true);
			DefaultCheckStateHandler.setGrayedParent(treeViewer, elem);
		}
	}
	
}
