/*
 * Carries the search result whose files were replaced to its listeners; the protected constructor
 * limits creation to this package and subclasses.
 */
package com.cyderex.bpm.ui.search;

import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.SearchResultEvent;

/**
 * Event fired when the files (projects) of a search result are replaced.
 */
public class FileResultEvent extends SearchResultEvent {

	private static final long serialVersionUID = 1L;

	protected FileResultEvent(ISearchResult searchResult) {
		super(searchResult);
	}
}
