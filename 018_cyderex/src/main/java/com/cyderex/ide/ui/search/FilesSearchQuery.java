/*
 * Carries a precomputed set of model elements, their project and a label built from file names to
 * the Eclipse search framework. run passes this query to a FileSearchQueryEngine, which only wraps
 * those elements, and the one lazily created FileSearchResult is reused for every run.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

public class FilesSearchQuery implements ISearchQuery {
    
    private final String resultLabel;
    private final Set<IMFElement> elements;
    private final IProject project;

    private ISearchResult searchResult;

    public FilesSearchQuery(Set<String> files, Set<IMFElement> elements, IProject project) {
        this.project = project;
        // The set is kept by reference, so later changes made through it are seen by the next run.
        this.elements = elements;
        
        List<String> fileList = new ArrayList<String>(files);
        Collections.sort(fileList);
        // Names are sorted and joined, e.g. {"b.js", "a.js"} gives "a.js, b.js"; a joined string
        // longer than 75 characters is cut to 72 characters plus "...".
        this.resultLabel = StringUtils.abbreviate(StringUtils.join(fileList.iterator(), ", "), 75);
    }

    public boolean canRerun() {
        return true;
    }

    public boolean canRunInBackground() {
        return true;
    }

    public String getLabel() {
        return "Files Search";
    }

    public ISearchResult getSearchResult() {
        if(searchResult == null) {
            searchResult = new FileSearchResult(this);
        }
        return searchResult;
    }

    public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
        try {
            new FileSearchQueryEngine(this).search();
            return Status.OK_STATUS;
        }
        catch (CoreException e) {
            return e.getStatus();
        }
    }

    public IProject getProject() {
        return project;
    }

    public String getResultLabel() {
        return resultLabel;
    }

    public Set<IMFElement> getElements() {
        return elements;
    }
}
