/*
 * Produces the result of a FilesSearchQuery. It first checks that the project is an open CydeRex
 * project with a readable Model.wr model, then turns each element already collected in the query
 * into a search result element. It sorts those elements and stores them in the query's
 * FileSearchResult. No matching is done here, since the query's elements are the result. When the
 * query holds no elements, the result receives null.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class FileSearchQueryEngine {

    private SearchResultProject resultProject;
    private FilesSearchQuery query;

    public FileSearchQueryEngine(FilesSearchQuery query) {
        this.query = query;
    }

    public void search() throws CoreException {
        search(query.getProject());
        ((FileSearchResult)query.getSearchResult()).setResultProject(resultProject);
    }

    /**
     * Closed projects, projects without the CydeRex nature and projects without Model.wr give no
     * result.
     */
    private void search(IProject project) throws CoreException {
        if (!project.isAccessible())
            return;
        if (!project.hasNature("com.cyderex.ide.wrprojectnature"))
            return;
        IFile projectFile = project.getFile("Model.wr");
        if (!projectFile.isAccessible())
            return;
        // The cached model is used when it is a web project; otherwise the file contents are
        // parsed, a getContents failure propagates as its own CoreException, and a parse failure
        // is wrapped as an ERROR status.
        IMFRootElement root = MFPlugin.getDefault().getModel(projectFile);
        if (!(root instanceof IWebProject)) {
            try {
                root = MFRegistry.getModelPersister("webml")
                        .readModel(projectFile.getContents(), null);
            }
            catch (MFException e) {
                throw new CoreException(new Status(Status.ERROR, "com.cyderex.ide.ui", 0, "Search Problems", e));
            }
        }
        List<AbstractSearchResultElement> resultElements = new ArrayList<AbstractSearchResultElement>();
        SearchResultProject resultProject = new SearchResultProject(query.getProject());
        doSearch(project, (IWebProject) root, resultElements, resultProject);
        if (!resultElements.isEmpty()) {
            // Sorting gives the view a fixed order independent of the iteration order of the
            // query's set.
            Collections.sort(resultElements, AbstractSearchResultElement.SEARCH_RESULT_COMPARATOR);
            resultProject.setResultElements(new ArrayList<ISearchResultElement>(resultElements));
            this.resultProject = resultProject;
        }
    }

    private void doSearch(IProject project, IWebProject webProject, List<AbstractSearchResultElement> resultElements,
            SearchResultElementsContainer searchResultElementsContainer) {
        // Every element in the query must be an IWebMLElement because each is cast without a
        // check; since they come from a Set, each appears once.
        for (IMFElement element : query.getElements()) {
            resultElements.add(new SearchResultElement(project, (IWebMLElement) element, searchResultElementsContainer));
        }
    }
}
