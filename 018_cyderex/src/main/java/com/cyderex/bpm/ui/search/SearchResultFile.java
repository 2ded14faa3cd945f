/*
 * Groups the matches of one .bpm file together with the IBPMProject model root loaded from it;
 * getModelFile returns the same file as getFile.
 */
package com.cyderex.bpm.ui.search;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;

import org.eclipse.core.resources.IFile;

public class SearchResultFile extends SearchResultElementsContainer {

    private IBPMProject modelRoot;

    public SearchResultFile(IFile bpmFile, IBPMProject modelRoot) {
        super(bpmFile);
        this.modelRoot = modelRoot;
    }

	public IFile getModelFile() {
		return getFile();
	}

    public IBPMProject getModelRoot() {
        return modelRoot;
    }

}
