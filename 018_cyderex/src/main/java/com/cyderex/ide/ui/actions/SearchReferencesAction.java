/*
 * Finds where a model element is referenced. run builds a references search pattern for the
 * selected element and runs it in the background, with results shown in the Eclipse search view.
 * getReferences runs the same kind of query synchronously and turns each result location back into
 * a model element. calculateEnabled allows collector units by their qualified tag name and a fixed
 * set of model types by interface.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.ui.search.SearchPatternData;
import com.cyderex.ide.ui.search.SearchQuery;
import com.cyderex.ide.ui.search.SearchQueryEngine;
import com.cyderex.ide.ui.search.SearchResult;
import com.cyderex.ide.ui.search.SearchResultProject;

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

	@Override
	protected final boolean calculateEnabled() {
		IMFElement fe = SelectionHelper.getModelElement(getSelection(), true);
		// With no element selected, the tag name cannot match any collector name and every
		// instanceof test fails, so the action is disabled.
		String tagName = fe != null ? fe.getQName().getQualifiedName() : "";

		// Collector units are recognised by qualified tag name rather than by an interface type.
		if ("OutputCollectorUnit".equals(tagName) || "OKCollectorUnit".equals(tagName)
				|| "KOCollectorUnit".equals(tagName)) {
			return true;
		}
		if (fe instanceof IEntity || fe instanceof IAttribute || fe instanceof IRelationship
				|| fe instanceof IRelationshipRole || fe instanceof ISubType || fe instanceof IContextParameter
				|| fe instanceof IConditionExpression || fe instanceof IOperationModule
				|| fe instanceof IContentModule || fe instanceof IHybridModule || fe instanceof IUnit
				|| fe instanceof ISubUnit || fe instanceof IPage || fe instanceof ILinkParameter
				|| fe instanceof IVariable || fe instanceof ILink || fe instanceof IDatabase || fe instanceof ISiteView
				|| fe instanceof ISMTPServer || fe instanceof IJob) {
			return true;
		}
		return false;
	}

	public void run() {
		IMFElement modelElement = SelectionHelper.getModelElement(getSelection(), true);
		SearchPatternData searchPatternData = SearchPatternData.getReferencesSearchPatternData(modelElement);
		// to distinguish this from normal search
		searchPatternData.setProperty("SearchReferencesAction", Boolean.TRUE);
		ISearchQuery query = new SearchQuery(searchPatternData);
		// The view is activated first so that getSearchResultView returns a part that can receive
		// the background query's results.
		NewSearchUI.activateSearchResultView();
		ISearchResultViewPart searchViewPart = NewSearchUI.getSearchResultView();
		NewSearchUI.runQueryInBackground(query, searchViewPart);
	}

	/**
	 * Returns an empty list for null input and never returns null. The search runs synchronously
	 * in the calling thread. Each result location is resolved as a path relative to mfElement.
	 * Elements that do not resolve, or whose final id is empty, are skipped, and duplicates are
	 * dropped while first-seen order is kept.
	 */
	public static final List<IMFElement> getReferences(IMFElement mfElement) {

		List<IMFElement> res = new ArrayList<IMFElement>();
		if (mfElement == null) {
			return res;
		}
		SearchPatternData searchPatternData = SearchPatternData.getReferencesSearchPatternData(mfElement);
		SearchQuery searchQuery = new SearchQuery(searchPatternData);
		try {
			new SearchQueryEngine(searchQuery).search();
			for (SearchResultProject srp : ((SearchResult) searchQuery.getSearchResult()).getResultProjects()) {
				for (ISearchResultElement sre : srp.getResultElements()) {
					String xPath = sre.getLocation();
					// A location that resolves to no element is ignored rather than added as null.
					IMFElement me = mfElement.selectSingleElement(xPath);
					if (me != null) {
						String id = me.getFinalId();
						if (!id.equals("") && !res.contains(me)) {
							res.add(me);
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure is printed, and the references collected before it are still returned.
			e.printStackTrace();
		}
		return res;
	}
}
