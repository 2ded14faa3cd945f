/*
 * Search query that carries the pattern data, passes the actual search to SearchQueryEngine, and
 * hands out one lazily created SearchResult.
 */
package com.cyderex.bpm.ui.search;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

public class SearchQuery implements ISearchQuery {

	private SearchPatternData data;
	private ISearchResult searchResult;

	public SearchQuery(SearchPatternData data) {

		this.data = data;
	}

	@Override
	public boolean canRerun() {
		return true;
	}

	@Override
	public boolean canRunInBackground() {
		return true;
	}

	@Override
	public String getLabel() {
		return "BPM Search";
	}

	@Override
	public ISearchResult getSearchResult() {
		// The result is created once and reused, so every rerun and the view share the same
		// instance.
		if (searchResult == null) {
			searchResult = new SearchResult(this);
		}
		return searchResult;
	}

	@Override
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		try {
			// A CoreException becomes the returned status. Other exceptions propagate to the
			// caller.
			new SearchQueryEngine(this).search();
		} catch (CoreException e) {
			return e.getStatus();
		}
		return Status.OK_STATUS;
	}

	public SearchPatternData getPatternData() {

		return data;
	}

}
