package com.cyderex.commons.mf.ui.compare;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.internal.MergeViewerContentProvider;
import org.eclipse.compare.structuremergeviewer.IDiffContainer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content of the model structure diff tree: the children of a diff container are its diff
 * elements. It also reads and saves the left and right contents of the compare input (see
 * {@link MergeViewerContentProvider}).
 */
public class MFDiffViewerContentProvider extends MergeViewerContentProvider implements ITreeContentProvider {

	private static final Object[] NO_CHILDREN = new Object[0];

	public MFDiffViewerContentProvider(CompareConfiguration configuration) {
		super(configuration);
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IDiffContainer) {
			IDiffElement[] children = ((IDiffContainer) parentElement).getChildren();
			return children != null ? children : NO_CHILDREN;
		}
		return NO_CHILDREN;
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof IDiffElement) {
			return ((IDiffElement) element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof IDiffContainer) {
			return ((IDiffContainer) element).hasChildren();
		}
		return false;
	}
}
