/*
 * Groups the result files of one workspace project and flattens their elements into a new list on
 * each request.
 */
package com.cyderex.bpm.ui.search;

import com.cyderex.commons.mf.ui.search.ISearchResultElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;

public class SearchResultProject {

    private IProject wsProject;
    private List<SearchResultFile> resultFiles;

    public SearchResultProject(IProject wsProject) {
        this.wsProject = wsProject;
    }

    public IProject getWorkspaceProject() {
        return wsProject;
    }

    public List<SearchResultFile> getResultFiles() {
        // Never returns null; with no files set it returns an empty, immutable list.
        if (resultFiles != null) {
            return resultFiles;
        }
        return Collections.emptyList();
    }

    public void setResultFiles(List<SearchResultFile> resultFiles) {
        this.resultFiles = resultFiles;
    }

    public int getResultElementsCount() {
        // The full list is rebuilt just to count it, so the cost grows with the number of matches.
        // SearchResult.getLabel calls this for each project.
        return getResultElements().size();
    }

	public List<ISearchResultElement> getResultElements() {
		List<ISearchResultElement> list = new ArrayList<ISearchResultElement>();
		for (SearchResultFile r : getResultFiles()) {
			list.addAll(r.getResultElements());
		}
		return list;
	}
}
