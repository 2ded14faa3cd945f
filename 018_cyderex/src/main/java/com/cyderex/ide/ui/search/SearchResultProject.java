/*
 * Result container for one workspace project, tied to the Model.wr file at the project root, which
 * is passed to the base class and also kept for getModelFile.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * A local search result elements container
 */
public class SearchResultProject extends SearchResultElementsContainer {

	private IProject wsProject;
	
	private final IFile modelFile;
	
	public SearchResultProject(IProject wsProject) {
		super(wsProject.getFile("Model.wr"));
		this.wsProject = wsProject;
		this.modelFile = wsProject.getFile("Model.wr");
	}

	public IFile getModelFile() {
		return modelFile;
	}

	public IProject getWorkspaceProject() {
		return wsProject;
	}
}
