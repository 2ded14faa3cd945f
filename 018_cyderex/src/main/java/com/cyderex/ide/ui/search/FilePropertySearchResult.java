/*
 * Holds the outcome of a FilePropertySearchQuery for the search view. The engine stores a
 * SearchResultProject through setResultProject, which notifies listeners with a
 * ProjectResultEvent. The label and tooltip come from the query's label and the stored match
 * count.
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

public class FilePropertySearchResult implements ISearchResult {
    private FilePropertySearchQuery query;
    /**
     * Every access synchronizes on the list itself.
     */
    private List<ISearchResultListener> listeners;
    private SearchResultProject project;

    public FilePropertySearchResult(FilePropertySearchQuery query) {
        this.query = query;
        this.listeners = new ArrayList<ISearchResultListener>();
    }

    public void addListener(ISearchResultListener l) {
        synchronized(this.listeners) {
            this.listeners.add(l);
        }
    }

    public ImageDescriptor getImageDescriptor() {
        return UnitsImages.getDescriptor(UnitsImages.Key.UNITS);
    }

    public String getLabel() {
        return query.getResultLabel() + " - " + getOccurrencesLabel();
    }

    private String getOccurrencesLabel() {
        if (project != null) {
            int count = project.getResultElements().size();
            // Examples: 1 element gives "1 match" and 3 give "3 matches"; with no project stored
            // the label reads "0 matches".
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
        // Listeners are copied under the lock and called outside it, so a listener may add or
        // remove listeners while being notified; the set calls a listener registered twice only
        // once, in no fixed order.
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
        // Returns null when no matching elements were stored.
        if (project != null) {
            return project;
        }
        return null;
    }

}
