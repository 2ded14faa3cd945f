package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;

/**
 * Holds one processor per model element type. Each one lists the children to descend into and
 * decides whether the element's own attributes match the search data.
 */
public class SearchQueryEngine {

	/**
	 * Handles areas. These are the only elements here whose identifier search also looks into
	 * layout condition attributes and not just the declared identifier.
	 */
	private static final class AreaProcessor extends ElementProcessor {
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();

			IArea area = (IArea) elem;

			children.addAll(area.getAreaList());
			children.addAll(area.getPageList());
			children.addAll(area.getMasterPageList());
			children.addAll(area.getOperationGroupList());
			children.addAll(area.getOperationUnitList());
			children.addAll(area.getPropertyList());
			// Layout-namespace children are returned as well, so the attributes of layout elements
			// below the area are visited by the search.
			children.addAll(area.selectElements("layout:*"));
			// The comment is returned as a child so that its text is searched along with the rest
			// of the area.
			children.add(area.getComment());

			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] att;

			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Declarations look only at the identifier attributes, while references and all
				// look at the layout visibility and disable conditions instead. For all, the
				// identifier attributes are appended below.
				att = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? ID
				: 
			        new String[] { 
					"layout:linkDisableCondition",
					"layout:linkVisibilityCondition",
					"layout:fieldDisableCondition",
					"layout:fieldVisibilityCondition",
					"layout:attributeVisibilityCondition",
					"layout:gridVisibilityCondition",
					"layout:cellVisibilityCondition"
					};
				// This runs for every identifier search, declarations included, so whatever
				// addBooleanVariables appends is searched even when only the declaration is
				// wanted.
				att = addBooleanVariables(att);
				// Only all combines both sets, so an element matches whether the identifier is
				// declared on it or referenced from one of its layout conditions.
				if (data.getLimitTo().equals(
						SearchPatternData.LimitTo.ALL)){
							// The cast holds because ArrayUtils.addAll builds the result with the
							// component type of its first argument, here a String[]. Swapping the
							// arguments would still give a String[], as the second array is also a
							// String[].
							att = (String[]) ArrayUtils.addAll(att, ID);
						}
				if (searchAttribute(elem, att, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			case ALL:		
				// Searching everything covers identifier and name plus every layout style, layout
				// and condition attribute. The identifier mode above searches only the conditions,
				// so a new condition attribute has to be added to both lists.
				att = (String[]) ArrayUtils.addAll(ID_NAME,	new String[] { "layout:style",
						"layout:pageLayout", "layout:gridLayout",
						"layout:cellLayout", "layout:frameLayout",
						"layout:attributeLayout", "layout:fieldLayout",
						"layout:linkLayout",		
						"layout:linkDisableCondition",
						"layout:linkVisibilityCondition",
						"layout:fieldDisableCondition",
						"layout:fieldVisibilityCondition",
						"layout:attributeVisibilityCondition",
						"layout:gridVisibilityCondition",
						"layout:cellVisibilityCondition"
						 });
				att = addBooleanVariables(att);	
				if (searchAttribute(elem, att, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			}
			// Search kinds without a case here, and elements with no matching attribute, both come
			// back as null, meaning no result for this element.
			return null;
		}
	}

	private static final class PortProcessor extends ElementProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();

			IPort port = (IPort) elem;

			children.addAll(port.getOperationGroupList());
			children.addAll(port.getOperationUnitList());
			children.addAll(port.getPropertyList());
			children.add(port.getComment());

			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] att;

			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Ports declare an identifier but carry no attribute that references one, so a
				// references-only search never matches them. The short-circuit keeps
				// searchAttribute from running, which leaves the result container untouched.
				if ((!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))&&
						 searchAttribute(elem, ID, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			case ALL:
				// Appending an empty array yields a String[] copy of ID_NAME. Extra attributes for
				// this element type would go in the empty array.
				att = (String[]) ArrayUtils.addAll(ID_NAME,
						new String[] { });
				if (searchAttribute(elem, att, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			}
			return null;
		}
	}

	private static final class JobProcessor extends ElementProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {

			List<IWebMLElement> children = new ArrayList<IWebMLElement>();

			IJob job = (IJob) elem;

			children.addAll(job.getOperationGroupList());
			children.addAll(job.getOperationUnitList());
			// Triggers are listed as children so that TriggerProcessor gets to search them.
			children.addAll(job.getTriggerList());
			children.addAll(job.getPropertyList());
			children.add(job.getComment());

			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] att;

			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Jobs, like ports, are matched only on their own identifier, never as a
				// reference.
				if (!(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))&&
						 searchAttribute(elem, ID, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			case ALL:
				att = (String[]) ArrayUtils.addAll(ID_NAME,
						new String[] { });
				if (searchAttribute(elem, att, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			}
			return null;
		}
	}

	private static final class TriggerProcessor extends ElementProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();

			ITrigger trigger = (ITrigger) elem;

			children.addAll(trigger.getPropertyList());
			children.add(trigger.getComment());

			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] att;

			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Triggers are matched only on their own identifier, so a references-only search
				// skips them.
				if (!(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))&&
						 searchAttribute(elem, ID, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			case ALL:
				att = (String[]) ArrayUtils.addAll(ID_NAME,
						new String[] { });
				if (searchAttribute(elem, att, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			}
			return null;
		}

	}

	private static final class ModulePackageProcessor extends ElementProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();

			IModulePackage modulePackage = (IModulePackage) elem;

			children.addAll(modulePackage.getModulePackageList());
			children.addAll(modulePackage.getContentModuleList());
			children.addAll(modulePackage.getOperationModuleList());
			children.addAll(modulePackage.getHybridModuleList());
			children.addAll(modulePackage.getPropertyList());
			children.add(modulePackage.getComment());

			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] att;

			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Module packages are matched only on their own identifier, so a references-only
				// search skips them.
				if (!(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))&&
						 searchAttribute(elem, ID, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			case ALL:
				att = (String[]) ArrayUtils.addAll(ID_NAME,
						new String[] { });
				if (searchAttribute(elem, att, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			}
			return null;
		}

	}

	private static final class ContentModuleProcessor extends ElementProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
	
			IContentModule contentModule = (IContentModule) elem;				
			
			// Pages, alternatives, units, properties, variables, condition expressions and the
			// comment are all descended into for a content module.
			children.addAll(contentModule.getPageList());			
			
			children.addAll(contentModule.getAlternativeList());
			
			children.addAll(contentModule.getContentUnitList());
			
			children.addAll(contentModule.getPropertyList());
			
			children.addAll(contentModule.getVariableList());
			
			children.addAll(contentModule.getConditionExpressionList());			
			
			children.add(contentModule.getComment());

			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] att;

			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Content modules are matched only on their own identifier, so a references-only
				// search skips them.
				if (!(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))&&
						 searchAttribute(elem, ID, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			case ALL:
				att = (String[]) ArrayUtils.addAll(ID_NAME,
						new String[] { });
				if (searchAttribute(elem, att, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			}
			return null;
		}

	}

	private static final class OperationModuleProcessor extends ElementProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();

			IOperationModule operationModule = (IOperationModule) elem;

			children.addAll(operationModule.getOperationGroupList());
			children.addAll(operationModule.getOperationUnitList());
			children.addAll(operationModule.getPropertyList());
			children.add(operationModule.getComment());

			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] att;

			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Operation modules are matched only on their own identifier, so a references-only
				// search skips them.
				if (!(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))&&
						 searchAttribute(elem, ID, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			case ALL:
				att = (String[]) ArrayUtils.addAll(ID_NAME,
						new String[] { });
				if (searchAttribute(elem, att, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			}
			return null;
		}

	}

}
