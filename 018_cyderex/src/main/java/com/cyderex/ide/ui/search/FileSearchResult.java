/*
 * Holds the outcome of a FilesSearchQuery for the search view. It receives the engine's
 * SearchResultProject through setResultProject and tells listeners with a ProjectResultEvent. Its
 * labels join the query's abbreviated file list with the match count.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.ide.units.UnitsImages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

public class FileSearchResult implements ISearchResult {
    private FilesSearchQuery query;
    /**
     * Every access synchronizes on the list itself.
     */
    private List<ISearchResultListener> listeners;
    private SearchResultProject project;

    public FileSearchResult(FilesSearchQuery query) {
        this.query = query;
        this.listeners = new ArrayList<ISearchResultListener>();
    }

    public void addListener(ISearchResultListener l) {
        synchronized(this.listeners) {
            this.listeners.add(l);
        }
    }

    public ImageDescriptor getImageDescriptor() {
        return UnitsImages.getDescriptor(UnitsImages.Key.FILE_TYPE);
    }

    public String getLabel() {
        return query.getResultLabel() + " - " + getOccurrencesLabel();
    }

    private String getOccurrencesLabel() {
        if (project != null) {
            int count = project.getResultElements().size();
            // E.g. 1 element gives "1 match" and 4 give "4 matches"; before a result is stored it
            // reads "0 matches".
            return count + (count > 1? " matches" : " match");
        }
        return "0 matches";
    }

    public ISearchQuery getQuery() {
        return this.query;
    }

    public String getTooltip() {
        return this.getLabel();
    }

    public void removeListener(ISearchResultListener l) {
        synchronized(this.listeners) {
            this.listeners.remove(l);
        }
    }

    protected void fireChange(SearchResultEvent e) {
        // Callbacks run on a snapshot taken under the lock, so listeners can register or
        // unregister during a callback; each distinct listener is called once.
        HashSet<ISearchResultListener> copiedListeners = new HashSet<ISearchResultListener>();
        synchronized(this.listeners) {
            copiedListeners.addAll(this.listeners);
        }
        for (ISearchResultListener listener: copiedListeners) {
            listener.searchResultChanged(e);
        }
    }

    
    public void setResultProject(SearchResultProject project) {
        this.project = project;
        fireChange(new ProjectResultEvent(this));
    }

    public SearchResultProject getResultProject() {
        if (project != null) {
            return project;
        }
        // With nothing stored, each call builds a new empty result project for the query's
        // project, so callers never get null but get a different instance each time.
        return new SearchResultProject(query.getProject());
    }

}
