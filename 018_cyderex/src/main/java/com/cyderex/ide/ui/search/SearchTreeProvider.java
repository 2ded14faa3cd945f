/*
 * Single shared tree provider for the search view: it maps each kind of search result to its
 * project nodes and labels those nodes, leaving other elements to the base label provider. The
 * order of the instanceof checks matters, because the first matching type decides the children.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.ui.search.AbstractSearchTreeProvider;
import com.cyderex.commons.mf.ui.viewers.MFTreeChildrenComparator;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

final class SearchTreeProvider extends AbstractSearchTreeProvider {

	public static final SearchTreeProvider INSTANCE = new SearchTreeProvider();

	private SearchTreeProvider() {}
	
	 @Override
	 public Object[] computeChildren(Object parentElement) {
		 // Each single-project result kind yields its one project node. A FilePropertySearchResult
		 // without a project yields no children, and a SearchResult yields all of its projects,
		 // possibly none. Any other object has no children here.
		 if(parentElement instanceof StyleSearchResult) {
		     return new Object[]{ ((StyleSearchResult)parentElement).getResultProject() };
		 } else if(parentElement instanceof FilePropertySearchResult) {
			 SearchResultProject searchResultProject = ((FilePropertySearchResult)parentElement).getResultProject();
			 if(searchResultProject != null) {
				 return new Object[] { searchResultProject };
			 }
			 return ArrayUtils.EMPTY_OBJECT_ARRAY;
		 } else if(parentElement instanceof UnitSearchResult) {
		     return new Object[]{ ((UnitSearchResult)parentElement).getResultProject() };
		 } else if(parentElement instanceof ValidationRuleSearchResult) {
		     return new Object[]{ ((ValidationRuleSearchResult)parentElement).getResultProject() };
		 } else if(parentElement instanceof SearchResult) {
			 return ((SearchResult) parentElement).getResultProjects().toArray();
		 } else if(parentElement instanceof FileSearchResult) {
			 return new Object[]{ ((FileSearchResult) parentElement).getResultProject() };
		 }
		 return ArrayUtils.EMPTY_OBJECT_ARRAY;
	 }
	 
	 public ILabelProvider getLabelProvider() {
		 return SearchTreeLabelProvider.INSTANCE;
	 }

	public MFTreeChildrenComparator getTreeChildrenComparator() {
		return WebMLTreeChildrenComparator.INSTANCE;
	}

	private static final class SearchTreeLabelProvider extends AbstractSearchTreeLabelProvider {
		/**
		 * The provider is wrapped once by createLabelDecorator and shared through INSTANCE.
		 */
		private static final ILabelProvider INSTANCE = AbstractSearchTreeLabelProvider.createLabelDecorator(new SearchTreeLabelProvider());
		
		@Override
		public String getText(Object element) {
			// Project nodes show the workspace project's name and the model image; any other
			// element is labelled by the base class.
			if (element instanceof SearchResultProject) {
				return ((SearchResultProject) element).getWorkspaceProject().getName();
			}
			return super.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof SearchResultProject) {
				return WebMLImages.get(WebMLImages.Key.MODEL_WR);
			}
			return super.getImage(element);
		}
	}
}
