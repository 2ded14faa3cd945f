/*
 * Finds where a selected BPM element is referenced. run() builds a references search pattern from
 * the selection, tags it with properties naming this action and the diagram's file and "@uuid"
 * value, and runs it in the background into the Eclipse search result view. getReferences runs the
 * same kind of search on the calling thread and maps each hit back to an element of the model's
 * own root.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.ui.search.SearchPatternData;
import com.cyderex.bpm.ui.search.SearchQuery;
import com.cyderex.bpm.ui.search.SearchQueryEngine;
import com.cyderex.bpm.ui.search.SearchResult;
import com.cyderex.bpm.ui.search.SearchResultFile;
import com.cyderex.bpm.ui.search.SearchResultProject;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.IWorkbenchPart;

public class SearchReferencesAction extends LazySelectionAction {

	public SearchReferencesAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Enabled only when the selection resolves to an IBPMElement; a null result fails the
	 * instanceof test, so an empty selection disables the action.
	 */
	protected final boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		return model instanceof IBPMElement;
	}

	public void run() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		IMFRootElement rootElement = model.getRootElement();
		SearchPatternData patternData = SearchPatternData.getReferencesSearchPatternData(model);
		patternData.setProperty("SearchReferencesAction", Boolean.TRUE);
		patternData.setProperty("SearchReferencesAction.diagramFile", MFPlugin.getDefault().getFile(rootElement));
		patternData.setProperty("SearchReferencesAction.diagramUUID", rootElement.valueOf("@uuid"));
		ISearchQuery query = new SearchQuery(patternData);
		// The view is activated first so that getSearchResultView returns an open view to receive
		// the background query.
		NewSearchUI.activateSearchResultView();
		ISearchResultViewPart view = NewSearchUI.getSearchResultView();
		NewSearchUI.runQueryInBackground(query, view);
	}

	/**
	 * Returns an empty list for a null model or when any error occurs, because the caught
	 * Throwable is only printed.
	 */
	public static final List<IMFElement> getReferences(IMFElement model) {
		List<IMFElement> res = new ArrayList<IMFElement>();
		if (model != null) {
			SearchPatternData patternData = SearchPatternData.getReferencesSearchPatternData(model);
			SearchQuery searchQuery = new SearchQuery(patternData);
			try {
				new SearchQueryEngine(searchQuery).search();
				SearchResult result = (SearchResult) searchQuery.getSearchResult();
				for (SearchResultProject srp: result.getResultProjects()) {
					for (Object file: srp.getResultFiles()) {
						SearchResultFile searchResultFile = (SearchResultFile) file;
						// Only files whose model root is the very same object as the model's root
						// contribute; each result location is an XPath resolved against model.
						if (searchResultFile.getModelRoot() == model.getRootElement()) {
							for (ISearchResultElement sre : searchResultFile.getResultElements()) {
								String xPath = sre.getLocation();
								IMFElement foundElem = model.selectSingleElement(xPath);
								if (foundElem != null) {
									String id = foundElem.getFinalId();
									// Elements with an empty final id are skipped, and the
									// contains check keeps the list free of duplicates in
									// first-found order.
									if (!id.equals("") && !res.contains(foundElem)) { //$NON-NLS-1$
										res.add(foundElem);
									}
								}
							}
							/* only the first matching file of each project is used */
							break;
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return res;
	}

}
