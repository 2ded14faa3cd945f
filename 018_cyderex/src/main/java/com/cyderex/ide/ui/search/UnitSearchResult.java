/*
 * Holds the outcome of a unit search for the search view. The engine hands over a
 * SearchResultProject through setResultProject, which notifies the registered listeners. The label
 * combines the query's type names with the match count.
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

public class UnitSearchResult implements ISearchResult {
	private UnitSearchQuery query;
	private List<ISearchResultListener> listeners;
	private SearchResultProject project;

	public UnitSearchResult(UnitSearchQuery query) {
		this.query = query;
		listeners = new ArrayList<ISearchResultListener>();
	}

	@Override
	public void addListener(ISearchResultListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return UnitsImages.getDescriptor(UnitsImages.Key.UNITS);
	}

	@Override
	public String getLabel() {
		// For sorted types "A, B" and two matches this gives "A, B - 2 matches". String.valueOf
		// turns a null query label into "null".
		return new StringBuilder(String.valueOf(query.getResultLabel()))
			.append(" - ")
			.append(getOccurrencesLabel())
			.toString();
	}

	/**
	 * A count of 1 gives "1 match" and 3 gives "3 matches". With no project, as after a run that
	 * found nothing, the text is "0 matches".
	 */
	private String getOccurrencesLabel() {
		if (project != null) {
			int count = project.getResultElements().size();
			return count + (count > 1 ? " matches" : " match");
		}
		return "0 matches";
	}

	@Override
	public ISearchQuery getQuery() {
		return query;
	}

	@Override
	public String getTooltip() {
		return getLabel();
	}

	@Override
	public void removeListener(ISearchResultListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	protected void fireChange(SearchResultEvent e) {
		// Listeners are copied under the lock and called outside it, so a callback may add or
		// remove listeners. The set also merges repeated registrations and does not keep their
		// order.
		HashSet<ISearchResultListener> copiedListeners =
			new HashSet<ISearchResultListener>();
		synchronized (listeners) {
			copiedListeners.addAll(listeners);
		}
		for (ISearchResultListener listener : copiedListeners) {
			listener.searchResultChanged(e);
		}
	}

	public void setResultProject(SearchResultProject project) {
		this.project = project;
		fireChange(new ProjectResultEvent(this));
	}

	/**
	 * @return the resultProject
	 */
	public SearchResultProject getResultProject() {
		// Never returns null. Without results it builds a new SearchResultProject for the query's
		// project on each call and does not store it.
		if (project != null) { return project; }
		return new SearchResultProject(query.getProject());
	}
}
