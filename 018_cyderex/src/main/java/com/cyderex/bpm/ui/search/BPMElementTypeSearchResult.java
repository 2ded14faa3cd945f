/*
 * Holds the outcome of one BPMElementTypeSearchQuery. setResultProject stores a project, or null,
 * and tells every registered listener. getLabel and getTooltip combine the query's type label with
 * the match count. getResultProject never returns null. The listener list is guarded by its own
 * lock and copied before notifying, so listeners can register or leave during a notification.
 */
package com.cyderex.bpm.ui.search;

import com.cyderex.bpm.ui.BPMImages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

/**
 * Result of a {@link BPMElementTypeSearchQuery}: at most one project with the diagram's matching
 * elements, labelled from the query's type names.
 */
public class BPMElementTypeSearchResult implements ISearchResult {

	private final BPMElementTypeSearchQuery query;

	private final List<ISearchResultListener> listeners = new ArrayList<ISearchResultListener>();

	private SearchResultProject project;

	public BPMElementTypeSearchResult(BPMElementTypeSearchQuery query) {
		this.query = query;
	}

	public void addListener(ISearchResultListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public void removeListener(ISearchResultListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	public ImageDescriptor getImageDescriptor() {
		return BPMImages.getDescriptor(BPMImages.Key.SEARCH);
	}

	public String getLabel() {
		// For example, 3 matching elements give "types - 3 matches" and one gives "types - 1
		// match". No project counts as 0 and gives "0 matches".
		final int count = project != null ? project.getResultElementsCount() : 0;
		// String.valueOf turns a null label into the text "null" instead of failing.
		return new StringBuilder(String.valueOf(query.getResultLabel())).append(" - ").append(count)
				.append(count == 1 ? " match" : " matches").toString();
	}

	public String getTooltip() {
		return getLabel();
	}

	public ISearchQuery getQuery() {
		return query;
	}

	protected void fireChange(SearchResultEvent e) {
		// The copy is a HashSet, so a listener added twice is notified once, and the notification
		// order is not the registration order.
		final HashSet<ISearchResultListener> copiedListeners = new HashSet<ISearchResultListener>();
		synchronized (listeners) {
			copiedListeners.addAll(listeners);
		}
		// Listeners are called outside the lock, so one that adds or removes listeners does not
		// change the set being iterated.
		for (ISearchResultListener listener : copiedListeners) {
			listener.searchResultChanged(e);
		}
	}

	public void setResultProject(SearchResultProject project) {
		this.project = project;
		// This fires even for a null project, so views drop the previous matches.
		fireChange(new FileResultEvent(this));
	}

	/**
	 * The project with the matches; without matches an empty one (not kept).
	 */
	public SearchResultProject getResultProject() {
		if (project != null) {
			return project;
		}
		// Each call builds a new empty project for the query file's project. Setting files on it
		// does not change this result.
		final SearchResultProject empty = new SearchResultProject(query.getFile().getProject());
		empty.setResultFiles(new ArrayList<SearchResultFile>());
		return empty;
	}
}
