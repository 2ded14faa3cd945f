/*
 * Describes a search for model elements whose file-valued attributes equal one of a set of strings
 * in one project, for the Eclipse search framework. run hands this query to a
 * FilePropertySearchQueryEngine, which reads the project and values back from it and stores its
 * output in the single result object that getSearchResult creates lazily.
 */
package com.cyderex.ide.ui.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

public class FilePropertySearchQuery implements ISearchQuery {
    
    private final IProject project;
    private final Collection<String> valuesToSearch;
    private final String label;

    private ISearchResult searchResult;

    public FilePropertySearchQuery(IProject project, Collection<String> valuesToSearch) {
        this.project = project;
        // Wraps the caller's collection as a read-only view, not a copy; a null collection throws
        // NullPointerException here.
        this.valuesToSearch = Collections.unmodifiableCollection(valuesToSearch);

        Assert.isNotNull(this.project);
        
        List<String> ss = new ArrayList<>(valuesToSearch);
        Collections.sort(ss);

        // Values are sorted so the label does not depend on input order, e.g. {"x.txt", "a.css"}
        // gives "a.css, x.txt in File Property".
        this.label = StringUtils.join(ss, ", ") + " in File Property";
    }

    public boolean canRerun() {
        return true;
    }

    public boolean canRunInBackground() {
        return true;
    }

    public String getLabel() {
        return "File Property Search";
    }

    public ISearchResult getSearchResult() {
        // Created once and reused, so listeners registered on it are told about every rerun.
        if(searchResult == null) {
            searchResult = new FilePropertySearchResult(this);
        }
        return searchResult;
    }

    public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
        try {
            new FilePropertySearchQueryEngine(this).search();
            return Status.OK_STATUS;
        }
        catch (CoreException e) {
            return e.getStatus();
        }
    }

    public IProject getProject() {
        return project;
    }

    public Collection<String> getValuesToSearch() {
        return valuesToSearch;
    }

    public String getResultLabel() {
        return label;
    }
}
