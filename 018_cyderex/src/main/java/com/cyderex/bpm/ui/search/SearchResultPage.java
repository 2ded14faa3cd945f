/*
 * Result page that wires the BPM tree provider and the BPM project editor id into the shared base
 * page, and turns result nodes into a marker and file to jump to.
 */
package com.cyderex.bpm.ui.search;

import com.cyderex.bpm.ui.editors.BPMProjectEditor;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultPage;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

public class SearchResultPage extends AbstractSearchResultPage {

	public SearchResultPage() {
		super(SearchTreeProvider.INSTANCE, BPMProjectEditor.class.getName());
	}

	@Override
	protected UnmodifiablePair<IMarker, IFile> getMarker(
			ISearchResultElement resultElement) throws CoreException {
		IFile file = ((SearchResultElement)resultElement).getFile();
		// A new search marker is created on the file on every call. The cast requires a
		// SearchResultElement.
		IMarker marker = file.createMarker("org.eclipse.search.searchmarker");
		return new UnmodifiablePair<IMarker, IFile>(marker, file);
	}

	/**
	 * Called for one object (the base class delegates collections and unwraps tree nodes).
	 */
	@Override
	protected JumpResultInfo doGetSingleJumpResultInfo(Object object) throws Exception {
		IMarker marker = null;
		IFile file = null;
		// A file node opens its file with no marker. An element node also creates a marker through
		// its creator. Any other node gives null, which means no jump.
		if (object instanceof SearchResultFile) {
			SearchResultFile resultFile = (SearchResultFile)object;
			file = resultFile.getFile();
		} else
		if (object instanceof AbstractSearchResultElement) {
			// Any AbstractSearchResultElement reaching this point must be a SearchResultElement,
			// or the cast fails.
			file = ((SearchResultElement)object).getFile();
			AbstractSearchResultElement resultElement = 
				(AbstractSearchResultElement)object;
			marker = resultElement.getMarkerCreator().createMarker();
		} else {	
			return null;
		}
		// With no file there is nothing to open, so null is returned.
		if (file == null) {
			return null;
		}
		return new JumpResultInfo(marker, file, getEditorId(), null);
	}

}
