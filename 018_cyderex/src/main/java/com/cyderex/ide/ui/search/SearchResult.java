/*
 * Result of one SearchQuery: a list of per-project result containers, plus listeners that are told
 * when that list is replaced. The label and tooltip are rebuilt on each call from the current
 * match count and the query's current pattern.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.ide.ui.WebMLImages;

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
        listeners = new ArrayList<ISearchResultListener>();
    }

	public void addListener(ISearchResultListener l) {
		synchronized(listeners) {
			listeners.add(l);
		}
	}

	public ImageDescriptor getImageDescriptor() {
		return WebMLImages.getDescriptor(WebMLImages.Key.PROJECT);
	}

	public String getLabel() {
		// The count sums the result elements of every project; before results are set there are no
		// projects and the count is 0. For pattern "x" and one match the label is "'x' - 1 match";
		// any other count uses "matches".
		int cnt = 0;
		for (SearchResultProject prj : getResultProjects()) {
			cnt += prj.getResultElements().size();
		}
		SearchPatternData patternData = query.getPatternData();
		String txt = patternData.getCurrentPattern();
		if(Boolean.TRUE.equals(patternData.getProperty("SearchReferencesAction"))) {
			txt = MFElementHelper.getFinalId(txt);
		}
		return new StringBuilder("'").
				append(txt).
			append("' - ").
			append(cnt).
			append(" ").
			append(cnt == 1 ? "match" : "matches").
		toString(); 
	}

	public ISearchQuery getQuery() {
		return query;
	}

	public String getTooltip() {
		return getLabel();
	}

	public void removeListener(ISearchResultListener l) {
		synchronized(listeners) {
			listeners.remove(l);
		}
	}

	protected void fireChange(SearchResultEvent e) {
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during notification; a listener registered twice is called once.
		HashSet<ISearchResultListener> copiedListeners = new HashSet<ISearchResultListener>();
		synchronized(listeners) {
			copiedListeners.addAll(listeners);
		}
		for (ISearchResultListener listener : copiedListeners) {
			listener.searchResultChanged(e);
		}
	}

    /**
     * The list is stored as given and a ProjectResultEvent is fired at once.
     */
    public void setResultProjects(List<SearchResultProject> projects) {
		this.projects = projects ;
		this.fireChange(new ProjectResultEvent(this)) ;
	}

    public List<SearchResultProject> getResultProjects() {
		if(projects != null) return projects;
		return Collections.emptyList();
	}
}
