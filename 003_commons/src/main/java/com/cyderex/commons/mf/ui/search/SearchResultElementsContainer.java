/*
 * Groups the search results found in one file and supplies a marker creator for that file. An
 * unset result list reads as an empty list, never null. Each createMarker call adds a new search
 * marker to the file with root location attributes.
 */
package com.cyderex.commons.mf.ui.search;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

public abstract class SearchResultElementsContainer {
	
	private final IFile file;
	private List<ISearchResultElement> resultElements;
	
	public SearchResultElementsContainer(final IFile file) {
		this.file = file;
	}
	
	public final IFile getFile() {
		return this.file;
	}
	
	/**
	 * Returns the stored list itself, so changes the caller makes to it change this container's
	 * results.
	 */
	public final List<ISearchResultElement> getResultElements() {
		if(resultElements != null) {
			return resultElements;
		}
		return Collections.emptyList();
	}	
	
	public final void setResultElements(List<ISearchResultElement> resultElements) {
		this.resultElements = resultElements;
	}	
	
	public final ISearchElementMarkerCreator getMarkerCreator() {
		// Each call returns a new creator; no marker exists until createMarker is called.
		return new ISearchElementMarkerCreator() {
			@Override
			public IMarker createMarker() throws CoreException {
		        IMarker marker = SearchResultElementsContainer.this.getFile().createMarker("org.eclipse.search.searchmarker"); //$NON-NLS-1$
		        // Uses the root path "/" for all three location attributes, and an empty property
		        // tab id, so the marker points at the file as a whole.
		        String location = "/"; //$NON-NLS-1$
		        marker.setAttribute("LOCATIONS", location); //$NON-NLS-1$
		        marker.setAttribute("GRAPHEDITOR_PATH", location); //$NON-NLS-1$
		        marker.setAttribute("GRAPHEDITOR_INPUT_PATH", location); //$NON-NLS-1$
		        marker.setAttribute("PROPERTY_TAB_ID", ""); //$NON-NLS-1$ //$NON-NLS-2$
		        return marker;
			}
		};
	}	
}
