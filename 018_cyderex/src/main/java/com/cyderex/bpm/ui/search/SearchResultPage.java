package com.cyderex.bpm.ui.search;

import com.cyderex.bpm.ui.editors.BPMProjectEditor;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultPage;
import com.cyderex.commons.mf.ui.search.AbstractSearchTreeProvider;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

public class SearchResultPage extends AbstractSearchResultPage {

	public SearchResultPage() {
		super(SearchTreeProvider.INSTANCE, BPMProjectEditor.class.getName());
	}

	/**
	 * Creates a new search marker on the file on every call. The cast requires every result
	 * element to be a SearchResultElement.
	 */
	@Override
	protected UnmodifiablePair<IMarker, IFile> getMarker(
			AbstractSearchResultElement resultElement) throws CoreException {
		IFile file = ((SearchResultElement)resultElement).getFile();
		IMarker marker = file.createMarker("org.eclipse.search.searchmarker");
		return new UnmodifiablePair<IMarker, IFile>(marker, file);
	}

	@Override
	protected JumpResultInfo getJumpResultInfo(Object object) throws Exception {
		if (object instanceof Collection<?>) {
			Collection<?> coll = (Collection<?>)object;
			return getJumpResultInfoFromCollection(coll);
		}
		IMarker marker = null;
		IFile file = null;
		// Tree nodes are unwrapped to the result they hold before the type checks below.
		if (object instanceof AbstractSearchTreeProvider.DefaultSearchNode) {
			object = ((AbstractSearchTreeProvider.DefaultSearchNode)object).searchResultElement;
		}
		// A file node opens the file with no marker, so no location is selected.
		if (object instanceof SearchResultFile) {
			SearchResultFile resultFile = (SearchResultFile)object;
			file = resultFile.getFile();
		} else
		if (object instanceof AbstractSearchResultElement) {
			// The marker is filled from the result element so the editor can jump to that element.
			file = ((SearchResultElement)object).getFile();
			AbstractSearchResultElement resultElement = 
				(AbstractSearchResultElement)object;
			marker = file.createMarker("org.eclipse.search.searchmarker");
			resultElement.fillMarker(marker);
		} else {	
			// Any other object gives no jump target.
			return null;
		}
		if (file == null) {
			return null;
		}
		return new JumpResultInfo(this, marker, file, getEditorId(), null);
	}

}
