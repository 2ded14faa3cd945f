package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultPage;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * This class represents the search page
 */
public class SearchResultPage extends AbstractSearchResultPage {

	/**
	 * Constructor
	 */
	public SearchResultPage() {
		super(SearchTreeProvider.INSTANCE, WebProjectEditor.class.getName());
	}

	/**
	 * The marker is always created on the project resource, while the file returned is the
	 * project's Model.wr.
	 */
	protected UnmodifiablePair<IMarker, IFile> getMarker(ISearchResultElement resultElement) throws CoreException {
		IProject project = resultElement.getProject();
        IFile file = project.getFile("Model.wr");
        IMarker marker = project.createMarker("org.eclipse.search.searchmarker");
        return new UnmodifiablePair<IMarker, IFile>(marker, file);
	}

	/**
	 * Called for one object (the base class delegates collections and unwraps tree nodes). A
	 * project row opens the model with no marker. An element gets a new search marker filled with
	 * its location. Any other object gives null.
	 */
	protected AbstractSearchResultPage.JumpResultInfo doGetSingleJumpResultInfo(Object object) throws Exception {
		IMarker marker = null;
		IProject project = null;
        if(object instanceof SearchResultProject) {
            SearchResultProject resultProject = (SearchResultProject)object;
            project = resultProject.getWorkspaceProject();
        } else if(object instanceof AbstractSearchResultElement) {
            AbstractSearchResultElement resultElement = (AbstractSearchResultElement) object;
            project = resultElement.getProject();
            marker = resultElement.getMarkerCreator().createMarker();
        } else {
            return null;
		}
        IFile file = project.getProject().getFile("Model.wr");
        if(file == null) return null;
		return new AbstractSearchResultPage.JumpResultInfo(marker, file, getEditorId(), null);
	}
}
