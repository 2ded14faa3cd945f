package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

/**
 * Holds one processor per model element type. Each processor lists the children of an element and
 * decides whether the element itself is a search result.
 */
public class SearchQueryEngine {

	private static final class ModuleViewProcessor extends ElementProcessor {
		
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<>();
			// The caller must pass an IModuleView; the cast throws ClassCastException otherwise.
			IModuleView moduleView = (IModuleView)elem;
			children.addAll(moduleView.getModulePackageList());
			children.addAll(moduleView.getContentModuleList());
			children.addAll(moduleView.getOperationModuleList());
			children.addAll(moduleView.getHybridModuleList());
			children.addAll(moduleView.getPropertyList());
			children.add(moduleView.getComment());
			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Under REFERENCES a module view never matches by identifier, because only its own
				// id is a declaration.
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) && searchAttribute(elem, ID, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				// Appending an empty array yields a new String[] holding just ID_NAME. The cast is
				// needed because commons-lang addAll is declared to return Object[].
				String[] elemAttributes = (String[])ArrayUtils.addAll(ID_NAME, new String[]{});
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;

			default:
				break;
			}
			return null;
		}
	}

	private static final class ServiceViewProcessor extends ElementProcessor {
		
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<>();
			IServiceView sv = (IServiceView)elem;
			children.addAll(sv.getPortList());
			children.addAll(sv.getJobList());
			children.addAll(sv.getPropertyList());
			children.add(sv.getComment());
			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Same rule as module views: REFERENCES never matches a service view by
				// identifier.
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) && searchAttribute(elem, ID, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = (String[])ArrayUtils.addAll(ID_NAME, new String[]{});
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;

			default:
				break;
			}
			return null;
		}
	}

	private static final class ServiceDataProvidersProcessor extends ElementProcessor {
		
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			IServiceDataProviders serviceDataProviders = (IServiceDataProviders)elem;
			List<IWebMLElement> children = new ArrayList<>(2);
			children.addAll(serviceDataProviders.getSMTPServerList());
			children.addAll(serviceDataProviders.getWebServiceProviderList());
			children.addAll(serviceDataProviders.getServiceDataProviderList());
			children.addAll(serviceDataProviders.getPropertyList());
			children.add(serviceDataProviders.getComment());
			return children;
		}

		/**
		 * Data provider containers are never results themselves; they only supply children to
		 * descend into.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			return null;
		}
	}
	
	private static final class PropertyProcessor extends ElementProcessor {
		
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<>();
			children.add(((IProperty)elem).getComment());
			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Properties are declarations only, so REFERENCES never matches them by
				// identifier.
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) && searchAttribute(elem, ID, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				// ALL also searches the property's "value" attribute in addition to ID_NAME.
				String[] elemAttributes = (String[])ArrayUtils.addAll(ID_NAME, new String[]{"value"});
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;

			default:
				break;
			}
			return null;
		}
	}

	private static final class LinkParameterProcessor extends ElementProcessor {
		
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<>();
			ILinkParameter link = (ILinkParameter)elem;
			children.addAll(link.getPropertyList());
			children.add(link.getComment());
			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				SearchPatternData.LimitTo limitTo = data.getLimitTo();
				if (limitTo.equals(SearchPatternData.LimitTo.DECLARATIONS)) {
					if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				} else {
					// REFERENCES drops "id" but adds "sourceLinkParameter"; any other
					// non-DECLARATIONS limit keeps "id" without "sourceLinkParameter". These names
					// go through searchParameter, which matches on the attribute values rather
					// than through searchAttribute.
					String[] elemAttributes = limitTo.equals(SearchPatternData.LimitTo.REFERENCES) ? 
							new String[]{"source", "target", "blank", "sourceValue", "targetVariable", "sourceLinkParameter"} : 
							new String[]{"id", "source", "target", "blank", "sourceValue", "targetVariable"};
					if (searchParameter(elem, elemAttributes, data)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
					// A trailing "Array" is stripped before the source is searched again with "."
					// as the separator argument, so "a.bArray" is looked up as "a.b". A source
					// without that suffix is passed unchanged.
					String sourceValue = StringUtils.removeEnd(elem.valueOf("@source"), "Array");
					if (searchAttributes(sourceValue, data, ".", elem.getRootElement())) {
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
				// The same array drives both checks below: searchAttribute first, then
				// searchParameter on the attribute values, then the stripped source path. Only one
				// result is returned even when several match.
				String[] elemAttributes = (String[])ArrayUtils.addAll(ID_NAME, new String[]{"source", "target", "blank", "sourceValue", "targetVariable", "sourceLinkParameter"});
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				if (searchParameter(elem, elemAttributes, data)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				String sourceValue = StringUtils.removeEnd(elem.valueOf("@source"), "Array");
				if (searchAttributes(sourceValue, data, ".", elem.getRootElement())) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				
				break;

			default:
				break;
			}
			return null;
		}
		
		protected final boolean searchParameter(IWebMLElement elem, String[] attrNames, SearchPatternData data) {
			for (String attrName : attrNames) {
				if (searchAttributes(elem.valueOf("@" + attrName), data, ".", elem.getRootElement())) {
					return true;
				}
			}
			return false;
		}
	}
	
	private static final class GenericLinkProcessor extends ElementProcessor {
		
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<>();
			IGenericLink link = (IGenericLink)elem;
			children.addAll(link.getLinkParameterList());
			children.addAll(link.getPropertyList());
			children.add(link.getComment());
			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// For REFERENCES a generic link matches only through "codeRef" and
				// "ajaxComputedUnits". Every other limit matches only its own id.
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
					if (searchAttribute(elem, new String[]{"codeRef", "ajaxComputedUnits"}, data, searchResultElementsContainer)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				} else {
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
				String[] elemAttributes = (String[])ArrayUtils.addAll(ID_NAME, new String[]{"type", "code", "codeRef", "ajaxComputedUnits"});
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;

			default:
				break;
			}
			return null;
		}
	}
	
	private static final class RowProcessor extends ElementProcessor {
		
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<>();
			IRow row = (IRow)elem;
			children.addAll(row.getCellList());
			children.addAll(row.getPropertyList());
			children.add(row.getComment());
			return children;
		}

		/**
		 * Rows are never results themselves; only their cells, properties and comment are visited.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			return null;
		}
	}

	private static final class GridProcessor extends ElementProcessor {
		
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IMFElement> children = new ArrayList<>();
			IGrid grid = (IGrid)elem;
			// Every element in the layout namespace is visited, which is why this list is typed
			// IMFElement instead of IWebMLElement.
			children.addAll(grid.selectElements("layout:*"));
			children.addAll(grid.getPropertyList());
			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Under DECLARATIONS this starts from an empty array, so only what
				// addBooleanVariables returns for it is searched. Other limits search the seven
				// condition attributes plus those extra names.
				String[] REF_CONDITION = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0] : 
					new String[]{"layout:linkDisableCondition", "layout:linkVisibilityCondition", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition", "layout:gridVisibilityCondition", "layout:cellVisibilityCondition"};
				// Applied after the limit is chosen so the extra names are added in both branches.
				REF_CONDITION = addBooleanVariables(REF_CONDITION);
				if (searchAttribute(elem, REF_CONDITION, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			// A grid has no name to search, so NAME never matches here.
			case NAME:
				break;
			case ALL:
				String[] elemAttributes = new String[]{"layout:style", "layout:gridLayout", "layout:cellLayout", "layout:frameLayout", "layout:attributeLayout", "layout:fieldLayout", "layout:linkLayout", "layout:linkDisableCondition", "layout:linkVisibilityCondition", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition", "layout:gridVisibilityCondition", "layout:cellVisibilityCondition"};
				// The extra names are appended after the layout and condition attributes.
				elemAttributes = addBooleanVariables(elemAttributes);
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;

			default:
				break;
			}
			return null;
		}
	}

}
