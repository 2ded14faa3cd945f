/*
 * Search result shown in the search view. It holds the per-project groups that the engine sets
 * with setResultProjects, which notifies registered listeners, and builds a label from the current
 * pattern and the total match count.
 */
package com.cyderex.bpm.ui.search;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.MFElementHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

public class SearchResult implements ISearchResult {

	private SearchQuery query;
	private List<ISearchResultListener> listeners;
	private List<SearchResultProject> projects;

	public SearchResult(SearchQuery query) {
		this.query = query;
		this.listeners = new ArrayList<ISearchResultListener>();
	}

	@Override
	public void addListener(ISearchResultListener l) {
		// Adding, removing and the copy in fireChange all lock the list itself, so the background
		// search and the UI can touch it at the same time.
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return BPMImages.getDescriptor(BPMImages.Key.PROJECT);
	}

	@Override
	public String getLabel() {
		// The total is summed again on every call. Projects with 2 and 1 elements give "'x' - 3
		// matches", and a total of 1 gives "match".
		int cnt = 0;
		for (SearchResultProject prj : getResultProjects()) {
			cnt += prj.getResultElementsCount();
		}
		SearchPatternData patternData = query.getPatternData();
		String txt = patternData.getCurrentPattern();
		// For reference searches, the uuid suffix after the last "|" is dropped before getFinalId
		// shortens the id.
		if (Boolean.TRUE.equals(patternData.getProperty("SearchReferencesAction"))) {
			int pos = txt.lastIndexOf('|');
			if (pos >= 0) {
				txt = txt.substring(0, pos);
			}
			txt = MFElementHelper.getFinalId(txt);
		}
		return "'" + txt + "' - " + cnt + " " + (cnt == 1 ? "match" : "matches");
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

	/**
	 * Inform all listeners of a change of the search result.
	 * 
	 * @param e
	 *            event
	 */
	protected void fireChange(SearchResultEvent e) {
		// Listeners are copied while the lock is held and called after it is released, so a
		// listener can add or remove listeners during its callback. The set also calls a listener
		// added twice only once, in no fixed order.
		HashSet<ISearchResultListener> copiedListeners = new HashSet<ISearchResultListener>();
		synchronized (listeners) {
			copiedListeners.addAll(listeners);
		}
		for (ISearchResultListener listener : copiedListeners) {
			listener.searchResultChanged(e);
		}
	}

	public void setResultProjects(List<SearchResultProject> projects) {
		// The list is stored as given and not copied.
		this.projects = projects;
		fireChange(new FileResultEvent(this));
	}

	public List<SearchResultProject> getResultProjects() {
		// Never returns null; before any results are set it returns an empty, immutable list.
		if (projects != null) {
			return projects;
		}
		return Collections.emptyList();
	}
}
