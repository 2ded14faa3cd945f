package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;

/**
 * Holds one processor per model element kind. Each lists the children to descend into and decides
 * whether the element itself is a hit for the search settings in SearchPatternData.
 */
public class SearchQueryEngine {
	
	/**
	 * Handles IOperationGroup: its children are operation units, properties and the comment.
	 */
	private final static class OperationGroupProcessor extends ElementProcessor {
		private OperationGroupProcessor() {
			super();
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			// Raw list so the differently typed model lists can be merged; the unchecked warning
			// is suppressed for that reason.
			List out = new ArrayList();
			IOperationGroup og = (IOperationGroup)elem;
			out.addAll(og.getOperationUnitList());
			out.addAll(og.getPropertyList());
			// The comment is appended as a single entry. If getComment returns null, the list
			// holds a null entry.
			out.add(og.getComment());
			return out;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer){
			// Any SearchFor value without a case here, and the ALL case on no match, fall through
			// to the final return null.
			switch(data.getSearchFor()) {
			case IDENTIFIER:
				// An identifier search limited to references never matches here; only declaration
				// or all limits check ID.
				if(!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))
					if(this.searchAttribute(elem, ID, data, searchResultElementsContainer))
						return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case NAME:
				if(this.searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case ALL:
				if(this.searchAttribute(elem, ID_NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
			}
			return null;
		}
	}
	
	private final static class AlternativeProcessor extends ElementProcessor {
		private AlternativeProcessor() {
			super();
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List out = new ArrayList();
			IAlternative alt = (IAlternative)elem;
			out.addAll(alt.getPageList());
			out.addAll(alt.getPropertyList());
			out.add(alt.getComment());
			return out;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer){
			switch(data.getSearchFor()) {
			case IDENTIFIER:
				if(!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))
					if(this.searchAttribute(elem, ID, data, searchResultElementsContainer))
						return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case NAME:
				if(this.searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case ALL:
				// ALL also searches the defaultPage attribute, in addition to ID_NAME.
				if(this.searchAttribute(elem, (String[])ArrayUtils.addAll(ID_NAME, new String[] {"defaultPage"}), data, searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
			}
			return null;
		}
	}
	
	private final static class CustomLocationProcessor extends ElementProcessor {
		
		private CustomLocationProcessor() {
			super();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List out = new ArrayList();
			ICustomLocation cl = (ICustomLocation)elem;
			out.addAll(cl.getLayoutAttributeList());
			out.addAll(cl.getLayoutFieldList());
			out.addAll(cl.getLayoutLinkList());
			out.addAll(cl.getLayoutUnitList());
			out.addAll(cl.getSubPageList());
			out.addAll(cl.getPropertyList());
			out.add(cl.getGrid());
			out.add(cl.getComment());
			return out;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer){
			// A custom location is never a hit for an identifier search, whatever the limit.
			switch(data.getSearchFor()) {
			case IDENTIFIER:
				return null;
			case NAME:
				if(this.searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case ALL:
				// ALL matches on the name and the layout attributes, not on ID_NAME.
				if(this.searchAttribute(elem, 
						new String[] {"name", "layout:style", "layout:gridLayout", "layout:cellLayout", "layout:frameLayout", "layout:attributeLayout", "layout:fieldLayout", "layout:linkLayout"}
						, data, searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
			}
			return null;
		}
	}
	
	private final static class HybridModuleProcessor extends ElementProcessor {
		private HybridModuleProcessor() {
			super();
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List out = new ArrayList();
			IHybridModule dmodule = (IHybridModule)elem;
			out.addAll(dmodule.getAreaList());
			out.addAll(dmodule.getPageList());
			out.addAll(dmodule.getMasterPageList());
			out.addAll(dmodule.getOperationGroupList());
			out.addAll(dmodule.getOperationUnitList());
			out.addAll(dmodule.getPropertyList());
			out.add(dmodule.getComment());
			return out;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			switch(data.getSearchFor()) {
			case IDENTIFIER:
				if(!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))
					if(this.searchAttribute(elem, ID, data,searchResultElementsContainer))
						return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case NAME:
				if(this.searchAttribute(elem, NAME, data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case ALL:
				// Adding an empty array yields a new array with the same entries as ID_NAME, so
				// only those attributes are searched.
				if(this.searchAttribute(elem, (String[])ArrayUtils.addAll(ID_NAME, new String[0]), data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
			}
			return null;
		}
	}

	/**
	 * Shared base for page-like elements whose link sequences are searched as well as the element
	 * itself.
	 */
	private static abstract class GenericPageProcessor extends ElementProcessor {
		private GenericPageProcessor() {
			super();
		}

		/**
		 * Returns true at the first link sequence that matches, so later sequences are not
		 * searched once one hits. An empty sequence list gives false.
		 */
		public boolean searchInLinkSequences(IGenericPage gpage, String[] attributes, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			ILinkSequence linkSequence;
			for(Iterator iter = gpage.getLinkSequenceList().iterator();iter.hasNext();) {
				linkSequence = (ILinkSequence) iter.next();
				if(this.searchAttribute(linkSequence, attributes, data,searchResultElementsContainer)) return true;
			}
			return false;
		}
	}

	private final static class PageProcessor extends GenericPageProcessor {
		private PageProcessor() {
			super();
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List out = new ArrayList();
			IPage page = (IPage)elem;
			out.addAll(page.getAlternativeList());
			out.addAll(page.getContentUnitList());
			out.addAll(page.getPageList());
			out.addAll(page.getOutgoingLinkList());
			out.addAll(page.getPropertyList());
			out.addAll(page.getVariableList());
			out.addAll(page.getConditionExpressionList());
			out.addAll(page.selectElements("layout:*"));
			out.add(page.getComment());
			return out;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			// Attribute set for an identifier search depends on the limit. DECLARATIONS uses ID.
			// REFERENCES and ALL use the layout condition attributes. All three pass through
			// addBooleanVariables.
			String[] REF_CONDITION_;
			switch(data.getSearchFor()) {
			case IDENTIFIER:
				REF_CONDITION_ = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS)?ID
						:new String[] {"layout:linkDisableCondition", "layout:linkVisibilityCondition",
								"layout:fieldDisableCondition", "layout:fieldVisibilityCondition",
								"layout:attributeVisibilityCondition", "layout:gridVisibilityCondition",
								"layout:cellVisibilityCondition"};
				REF_CONDITION_ = addBooleanVariables(REF_CONDITION_);
				// For the ALL limit, ID is appended after addBooleanVariables, so it is not passed
				// through it. ALL therefore searches both the conditions and ID.
				if(data.getLimitTo().equals(SearchPatternData.LimitTo.ALL))
					REF_CONDITION_ = (String[])ArrayUtils.addAll(REF_CONDITION_, ID);
				if(this.searchAttribute(elem, REF_CONDITION_, data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				// Link sequences are checked for identifier references only when the element's own
				// attributes gave no hit. They are never checked for the DECLARATIONS or ALL
				// limits.
				if(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))
					if(this.searchInLinkSequences((IGenericPage)elem, new String[] {"links"}, data,searchResultElementsContainer))
						return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case NAME:
				if(this.searchAttribute(elem, NAME, data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case ALL:
				// Full-text search covers ID_NAME plus every layout style, layout and condition
				// attribute. It is then extended by addBooleanVariables.
				String[] elemAttributes = (String[])ArrayUtils.addAll(ID_NAME,
						new String [] {
								"layout:style", "layout:pageLayout",
								"layout:gridLayout", "layout:cellLayout", "layout:frameLayout",
								"layout:attributeLayout", "layout:fieldLayout", "layout:linkLayout",
								"layout:linkDisableCondition", "layout:linkVisibilityCondition",
								"layout:fieldDisableCondition", "layout:fieldVisibilityCondition",
								"layout:attributeVisibilityCondition", "layout:gridVisibilityCondition",
								"layout:cellVisibilityCondition"});
				elemAttributes = addBooleanVariables(elemAttributes);
				if(this.searchAttribute(elem, elemAttributes, data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				// Link sequences are searched on their ID_NAME and links attributes, and only when
				// the page's own attributes did not match. The page is returned at most once
				// either way.
				if(this.searchInLinkSequences((IGenericPage)elem, (String[]) ArrayUtils.addAll(ID_NAME, new String[] {"links"}), data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			}
			return null;
		}
	}

	/**
	 * Same search rules as PageProcessor. The outgoing link list is not among the children here.
	 */
	private final static class MasterPageProcessor extends GenericPageProcessor {
		private MasterPageProcessor() {
			super();
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List out = new ArrayList();
			IMasterPage page = (IMasterPage)elem;
			out.addAll(page.getAlternativeList());
			out.addAll(page.getContentUnitList());
			out.addAll(page.getPageList());
			out.addAll(page.getPropertyList());
			out.addAll(page.getVariableList());
			out.addAll(page.getConditionExpressionList());
			out.addAll(page.selectElements("layout:*"));
			out.add(page.getComment());
			return out;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] REF_CONDITION_;
			switch(data.getSearchFor()) {
			case IDENTIFIER:
				// Attribute selection mirrors PageProcessor: ID for DECLARATIONS, otherwise the
				// condition attributes, then addBooleanVariables.
				REF_CONDITION_ = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS)?ID
						:new String[] {"layout:linkDisableCondition", "layout:linkVisibilityCondition",
								"layout:fieldDisableCondition", "layout:fieldVisibilityCondition",
								"layout:attributeVisibilityCondition", "layout:gridVisibilityCondition",
								"layout:cellVisibilityCondition"};
				REF_CONDITION_ = addBooleanVariables(REF_CONDITION_);
				// ID is appended only for the ALL limit and after addBooleanVariables.
				if(data.getLimitTo().equals(SearchPatternData.LimitTo.ALL))
					REF_CONDITION_ = (String[])ArrayUtils.addAll(REF_CONDITION_, ID);
				if(this.searchAttribute(elem, REF_CONDITION_, data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				// As in PageProcessor, link sequences count only for REFERENCES and only after the
				// element's own attributes missed.
				if(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))
					if(this.searchInLinkSequences((IGenericPage)elem, new String[] {"links"}, data,searchResultElementsContainer))
						return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case NAME:
				if(this.searchAttribute(elem, NAME, data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case ALL:
				String[] elemAttributes = (String[])ArrayUtils.addAll(ID_NAME,
						new String [] {
						"layout:style", "layout:pageLayout",
						"layout:gridLayout", "layout:cellLayout", "layout:frameLayout",
						"layout:attributeLayout", "layout:fieldLayout", "layout:linkLayout",
						"layout:linkDisableCondition", "layout:linkVisibilityCondition",
						"layout:fieldDisableCondition", "layout:fieldVisibilityCondition",
						"layout:attributeVisibilityCondition", "layout:gridVisibilityCondition",
						"layout:cellVisibilityCondition"});
				elemAttributes = addBooleanVariables(elemAttributes);
				if(this.searchAttribute(elem, elemAttributes, data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				if(this.searchInLinkSequences((IGenericPage)elem, (String[]) ArrayUtils.addAll(ID_NAME, new String[] {"links"}), data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			}
			return null;
		}
	}

}
