package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchTreeProvider;
import com.cyderex.commons.mf.ui.viewers.MFTreeChildrenComparator;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Singleton provider. The top-level children of every search result kind are SearchResultProject
 * rows.
 */
final class SearchTreeProvider extends AbstractSearchTreeProvider {

	public static final SearchTreeProvider INSTANCE = new SearchTreeProvider();

	private SearchTreeProvider() {}
	
	 @Override
	 public Object[] computeChildren(Object parentElement) {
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
			 // A model search can span several projects. This is empty until setResultProjects is
			 // called.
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

	/**
	 * Re-resolves the element by its stored id in the model loaded for the given file. The result
	 * element is created without a container.
	 */
	protected AbstractSearchResultElement doCreateNotFoundSearchResultElement(AbstractSearchResultElement.SearchResultElementId.Info currentInfo, IFile file) {
		IProject project = file.getProject();
		final IMFRootElement rootElement = MFPlugin.getDefault().getModel(file);
		final IWebMLElement elem = (IWebMLElement)rootElement.selectSingleElement(currentInfo.id);
		return new SearchResultElement.NotFoundSearchResultElement(project, elem);
	}

	private static final class SearchTreeLabelProvider extends AbstractSearchTreeLabelProvider {
		/**
		 * The label provider is wrapped by the base class decorator, and only that wrapped
		 * instance is handed out.
		 */
		private static final ILabelProvider INSTANCE = AbstractSearchTreeLabelProvider.createLabelDecorator(new SearchTreeLabelProvider());
		
		@Override
		public String getText(Object element) {
			// Project rows show the workspace project name and the model file icon.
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
