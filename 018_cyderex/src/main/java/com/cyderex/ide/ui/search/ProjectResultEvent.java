/*
 * Event type fired by both result classes from setResultProject; it carries only the changed
 * search result.
 */
package com.cyderex.ide.ui.search;

import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.SearchResultEvent;

public class ProjectResultEvent extends SearchResultEvent {

    
    private static final long serialVersionUID = 1L;

    protected ProjectResultEvent(ISearchResult searchResult) {
        super(searchResult);
    }
}
