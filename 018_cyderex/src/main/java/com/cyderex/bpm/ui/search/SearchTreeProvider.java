/*
 * Supplies the search view's tree. computeChildren gives the children, a nested label provider
 * gives the text and icons, and BPMTreeChildrenComparator orders each level. A SearchResult
 * expands to its projects and a project to its files, while a BPMElementTypeSearchResult expands
 * straight to its project's elements.
 */
package com.cyderex.bpm.ui.search;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.viewers.BPMTreeChildrenComparator;
import com.cyderex.commons.mf.ui.search.AbstractSearchTreeProvider;
import com.cyderex.commons.mf.ui.viewers.MFTreeChildrenComparator;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

final class SearchTreeProvider extends AbstractSearchTreeProvider {
    /**
     * This is the only instance, since the constructor is private, and the class declares no
     * instance fields of its own.
     */
    public static final SearchTreeProvider INSTANCE = new SearchTreeProvider();

	private SearchTreeProvider() {
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.search.AbstractSearchTreeProvider#computeChildren(java.lang.Object)
	 */
	public Object[] computeChildren(Object parentElement) {
		// The checks run in order and the first matching type decides the children.
		if (parentElement instanceof SearchResult)
			return ((SearchResult) parentElement).getResultProjects().toArray();
		if (parentElement instanceof SearchResultProject)
			return ((SearchResultProject) parentElement).getResultFiles().toArray();
		if (parentElement instanceof BPMElementTypeSearchResult)
			return ((BPMElementTypeSearchResult) parentElement).getResultProject()
					.getResultElements().toArray();
		// Anything else, a SearchResultFile included, is a leaf and gets an empty array rather
		// than null.
		return ArrayUtils.EMPTY_OBJECT_ARRAY;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.search.AbstractSearchTreeProvider#getLabelProvider()
	 */
	public ILabelProvider getLabelProvider() {
		return SearchTreeLabelProvider.INSTANCE;
	}

	public MFTreeChildrenComparator getTreeChildrenComparator() {
		return BPMTreeChildrenComparator.INSTANCE;
	}
	
	



	private static final class SearchTreeLabelProvider extends AbstractSearchTreeLabelProvider {
		/**
		 * Built once, when the nested class is first used. The new provider goes through
		 * createLabelDecorator, and only the returned ILabelProvider is kept and shared.
		 */
		private static final ILabelProvider INSTANCE =
			createLabelDecorator(new SearchTreeLabelProvider());
		
		@Override
		public String getText(Object element) {
			if (element instanceof SearchResultProject)
				return ((SearchResultProject) element).getWorkspaceProject().getName(); 
			if (element instanceof SearchResultFile)
				return ((SearchResultFile) element).getFile().getName();
			return super.getText(element);
		}
		
		@Override
		public Image getImage(Object element) {
			if (element instanceof SearchResultProject)
				return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_PROJECT");
			if (element instanceof SearchResultFile)
				return BPMImages.get(BPMImages.Key.PROJECT);
			return super.getImage(element);
		}
	}

	
}
