/*
 * Holds the outcome of a style search for the Eclipse search framework. The engine stores a
 * SearchResultProject here, which notifies registered listeners; the label and tooltip report the
 * match count.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.ide.styles.StylesImages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

public class StyleSearchResult implements ISearchResult {
	
	private List<ISearchResultListener> listeners;
	private StyleSearchQuery query;
	private SearchResultProject project;

	public StyleSearchResult(StyleSearchQuery query) {
		this.query = query;
		this.listeners = new ArrayList<ISearchResultListener>();
	}

	public void addListener(ISearchResultListener l) {
		synchronized(this.listeners) {
			this.listeners.add(l);
		}
	}
	
	public ImageDescriptor getImageDescriptor() {
		return StylesImages.getDescriptor(StylesImages.Key.STYLE);
	}
	
	public String getLabel() {
		if (this.project == null) {
			return ""; //$NON-NLS-1$
		} else {
			int count = project.getResultElements().size();
			// One match gives "<label> - 1 match", and three give "<label> - 3 matches".
			return query.getResultLabel() + " - " + count + (count > 1 ? " matches" : " match"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	public ISearchQuery getQuery() {
		return this.query;
	}
	
	public String getTooltip() {
		return getLabel();
	}
	
	public void removeListener(ISearchResultListener l) {
		synchronized(this.listeners) {
			this.listeners.remove(l);
		}
	}
	
	protected void fireChange(SearchResultEvent e) {
		// Listeners are copied under the lock and notified outside it, so a callback may add or
		// remove listeners without touching the list being iterated. The set also makes a listener
		// that was added twice get one call.
		Set<ISearchResultListener> copiedListeners = new HashSet<ISearchResultListener>();
        synchronized(this.listeners) {
        	copiedListeners.addAll(this.listeners);
        }
        for (ISearchResultListener listener : copiedListeners) {
            listener.searchResultChanged(e);
        }
	}

	public void setResultProject(SearchResultProject project) {
		this.project = project;
		this.fireChange(new ProjectResultEvent(this));
	}
	
	public SearchResultProject getResultProject() {
		if (this.project != null) {
			return this.project;
		}
		// Without a stored result, a new empty SearchResultProject for the query's project is
		// returned on each call instead of null.
		return new SearchResultProject(query.getProject());
	}
}
