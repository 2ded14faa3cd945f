/*
 * Search query handed to the Eclipse search framework: it keeps the SearchPatternData, runs the
 * search through SearchQueryEngine, and owns one SearchResult that is created on first request and
 * reused on every rerun.
 */
package com.cyderex.ide.ui.search;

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

		public boolean canRerun() {
			return true;
		}

		public boolean canRunInBackground() {
			return true;
		}

		public String getLabel() {
		    return "Web Modeling Search";
		}

		public ISearchResult getSearchResult() {
			if(searchResult == null) searchResult = new SearchResult(this);
		    return searchResult;
		}

		/**
		 * Only a CoreException is turned into its status; cancellation and other exceptions leave
		 * the method.
		 */
		public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
			try {
				new SearchQueryEngine(this).search();
				return Status.OK_STATUS ;
			} catch(CoreException e) {
				return e.getStatus();
			} 
		}

	    public SearchPatternData getPatternData() {
		    return data;
		}
}
