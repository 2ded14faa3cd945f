package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;

/**
 * Needed for the casts of ArrayUtils.addAll results to String[].
 */
@SuppressWarnings("unchecked")
public class SearchQueryEngine {

	/**
	 * Searches a cell's own attributes and walks its properties, comment and layout elements.
	 */
	private static final class CellProcessor extends ElementProcessor {
		private CellProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			// The cast assumes this processor is only given ICell elements.
			ICell cell = (ICell) elem;
			children.addAll(cell.getPropertyList());
			children.add(cell.getComment());
			children.addAll(cell.selectElements("layout:*"));
			return children;
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// With DECLARATIONS the list starts empty, so only what addBooleanVariables
				// appends is searched.
				String[] REF_CONDITION = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0] : new String[] { "layout:linkDisableCondition", "layout:linkVisibilityCondition",
						"layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition", "layout:gridVisibilityCondition", "layout:cellVisibilityCondition" };
				REF_CONDITION = SearchQueryEngine.addBooleanVariables(REF_CONDITION);
				if (searchAttribute(elem, REF_CONDITION, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, new String[] { "label" }, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				// The ALL list is a superset of the label and of the reference conditions used for
				// IDENTIFIER.
				String[] elemAttributes = new String[] { "label", "layout:style", "layout:cellLayout", "layout:frameLayout", "layout:attributeLayout", "layout:fieldLayout", "layout:linkLayout",
						"layout:linkDisableCondition", "layout:linkVisibilityCondition", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition",
						"layout:gridVisibilityCondition", "layout:cellVisibilityCondition", };
				elemAttributes = SearchQueryEngine.addBooleanVariables(elemAttributes);
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	/**
	 * Searches a subpage's own attributes and walks its properties, comment and layout elements.
	 */
	private static final class SubPageProcessor extends ElementProcessor {
		private SubPageProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ISubPage subPage = (ISubPage) elem;
			children.addAll(subPage.getPropertyList());
			children.add(subPage.getComment());
			children.addAll(subPage.selectElements("layout:*"));
			return children;
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Unlike a cell, a subpage also looks up pageId and unitVisibilityCondition when
				// searching for an identifier.
				String[] REF_CONDITION = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0] : new String[] { "layout:linkDisableCondition",
						"layout:linkVisibilityCondition", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition", "layout:unitVisibilityCondition",
						"pageId" };
				REF_CONDITION = SearchQueryEngine.addBooleanVariables(REF_CONDITION);
				if (searchAttribute(elem, REF_CONDITION, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, new String[] { "label" }, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = new String[] { "label", "layout:style", "layout:cellLayout", "layout:attributeLayout", "layout:fieldLayout", "layout:linkLayout", "layout:linkDisableCondition",
						"layout:linkVisibilityCondition", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition", "layout:unitVisibilityCondition",
						"pageId" };
				elemAttributes = SearchQueryEngine.addBooleanVariables(elemAttributes);
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	private static final class WebServiceProviderProcessor extends ElementProcessor {
		private WebServiceProviderProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			// A leaf for the search: there are no children to walk.
			return new ArrayList<IMFElement>();
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// These elements only declare an ID, so a references-only identifier search never
				// matches them.
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
					if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				// The result holds ID_NAME's entries followed by "wsdlURL"; the cast works because
				// commons-lang gives the result the first array's component type.
				String[] elemAttributes = (String[]) ArrayUtils.addAll(ID_NAME, new String[] { "wsdlURL" });
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	private static final class RunningProfileProcessor extends ElementProcessor {
		private RunningProfileProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			return new ArrayList<IMFElement>();
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
					if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				// This shares the ID_NAME array itself rather than a copy, so it must not be
				// modified.
				String[] elemAttributes = ID_NAME;
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	private static final class BPMResourceProcessor extends ElementProcessor {
		private BPMResourceProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			return new ArrayList<IMFElement>();
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
					if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}

				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = (String[]) ArrayUtils.addAll(ID_NAME, new String[] { "path", "uuid" });
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	/**
	 * A container processor: it only exposes the resources as children and never matches itself.
	 */
	private static final class BPMResourcesProcessor extends ElementProcessor {
		private BPMResourcesProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			return ((IBPMResources) elem).getBPMResourceList();
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			// Containers never appear as results; their children are searched on their own.
			return null;
		}
	}

	/**
	 * A container processor: it only exposes the running profiles as children and never matches
	 * itself.
	 */
	private static final class RunningProfilesProcessor extends ElementProcessor {
		private RunningProfilesProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			return ((IRunningProfiles) elem).getRunningProfileList();
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			return null;
		}
	}

	/**
	 * Unlike the leaf processors, ALL also matches when any of the provider's properties match.
	 */
	private static final class ServiceDataProviderProcessor extends AbstractSubUnitProcessor {
		private ServiceDataProviderProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			// Properties and the comment are the only children searched; the list is typed
			// IWebMLElement, unlike the other processors.
			java.util.List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			IServiceDataProvider serviceDataProvider = (IServiceDataProvider) elem;
			children.addAll(serviceDataProvider.getPropertyList());
			children.add(serviceDataProvider.getComment());
			return children;
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Identifier searches are handed to getElementByIdentifier instead of checking the
				// ID attribute here.
				return getElementByIdentifier(project, elem, data, searchResultElementsContainer);
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				if (searchAttribute(elem, ID_NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				// cerco nelle properties
				java.util.List<AbstractSearchResultElement> elements = searchUnitProperties(project, elem, data, searchResultElementsContainer);
				if (!elements.isEmpty()) {
					// The filtered list only tests whether any non-null hit exists; it is not used
					// afterwards.
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					// rimuovo i risultati null
					for (AbstractSearchResultElement result : elements) {
						if (result != null) {
							notNullElements.add(result);
						}
					}
					if (!notNullElements.isEmpty()) {
						// The provider itself is reported, not the individual property hits.
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
				break;
			}
			return null;
		}
	}

	private static final class SMTPServerProcessor extends ElementProcessor {
		private SMTPServerProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			return new ArrayList<IMFElement>();
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
					if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = (String[]) ArrayUtils.addAll(ID_NAME, new String[] { "url", "defaultFrom", "username" });
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	/**
	 * Base for layout elements whose label may be left empty in favour of a referenced element.
	 */
	private static abstract class AbstractLayoutElementProcessor extends ElementProcessor {
		private AbstractLayoutElementProcessor() {
		}

		/**
		 * Names the attribute holding the id of the element whose label stands in for an empty
		 * one.
		 */
		protected abstract String getRefAttributeName();

		/**
		 * Final, so every layout subclass keeps the label fallback on top of the inherited
		 * per-attribute check.
		 */
		public final boolean searchAttribute(IWebMLElement elem, String attrName, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			if (super.searchAttribute(elem, attrName, data, searchResultElementsContainer)) {
				return true;
			}
			// an empty label falls back to a search on the referenced element
			if (SearchPatternData.SearchFor.IDENTIFIER != data.getSearchFor() && "label".equals(attrName) && elem.valueOf("@label").equals("")) {
				// The char and String concatenate to "@" plus the reference attribute name, the
				// same form as "@label" above.
				String idRef = elem.valueOf('@' + getRefAttributeName());
				if (!idRef.equals("")) {
					IMFElement refElem = elem.getElementById(idRef);
					// An unknown id or a target that is not an IWebMLElement counts as no match.
					if (refElem instanceof IWebMLElement) {
						ElementProcessor processor = retrieveProcessor(refElem);
						// Element types without a processor never match through the fallback.
						if (processor != null) {
							// A null project is passed because only whether a match exists is
							// used; the returned element is dropped.
							AbstractSearchResultElement searchResultElement = processor.getResultElement(null, (IWebMLElement) refElem, data, searchResultElementsContainer);
							if (searchResultElement != null) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}

	}

}
