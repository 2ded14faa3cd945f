package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabaseConfiguration;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.ISMTPServerConfiguration;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;

/**
 * Per-element-type search rules. Each processor lists the children the search descends into and
 * the attributes of the element itself that are matched for each search kind and limit.
 */
public class SearchQueryEngine {
	
	/**
	 * Processor for the web model root. Unlike the other processors here it never adds ID_NAME, so
	 * neither its id nor its name is matched.
	 */
	private static final class WebModelProcessor extends ElementProcessor {
		/**
		 * Children are collected in a fixed order: site, service and module views, then
		 * properties, condition expressions, context parameters, every layout-namespace element,
		 * and last the comment. The list is built fresh on each call.
		 */
		public List<? extends IMFElement> getChildren(IWebMLElement e) {
			IWebModel model = (IWebModel) e;
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(model.getSiteViewList());
			children.addAll(model.getServiceViewList());
			children.addAll(model.getModuleViewList());
			children.addAll(model.getPropertyList());
			children.addAll(model.getConditionExpressionList());
			children.addAll(model.getContextParameterList());
			children.addAll(model.selectElements("layout:*"));
			children.add(model.getComment());
			return children;
		}
		
		/**
		 * Returns a result element when any selected attribute matches, otherwise null. Null is
		 * also returned for NAME and for any search kind not listed in the switch.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case ALL:
				String[] atts1 = new String[] {"layout:style", "layout:pageLayout", "layout:gridLayout",
						"layout:cellLayout", "layout:frameLayout", "layout:attributeLayout",
						"layout:fieldLayout", "layout:linkLayout", "layout:linkDisableCondition",
						"layout:linkVisibilityCondition", "layout:fieldDisableCondition",
						"layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition",
						"layout:gridVisibilityCondition", "layout:cellVisibilityCondition"};
				atts1 = addBooleanVariables(atts1);
				if (searchAttribute(elem, atts1, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				// The web model has no name to match, so NAME searches never report it.
				break;
			case IDENTIFIER:
				String[] atts2 = new String[] {};
				// Declarations start from an empty list, so only whatever addBooleanVariables
				// contributes is searched. References and LimitTo.ALL search the layout condition
				// attributes.
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS)) {
					atts2 = new String[] {};
				} else {
					atts2 = new String[] {"layout:linkDisableCondition", "layout:linkVisibilityCondition",
							"layout:fieldDisableCondition", "layout:fieldVisibilityCondition",
							"layout:attributeVisibilityCondition", "layout:gridVisibilityCondition", 
							"layout:cellVisibilityCondition"};
				}
				atts2 = addBooleanVariables(atts2);
				if (searchAttribute(elem, atts2, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}
	
	/**
	 * Processor for site views. It matches the id and name plus the layout attributes, and
	 * descends into areas, pages, operation groups and units, master pages, properties, layout
	 * elements and the comment.
	 */
	private static final class SiteViewProcessor extends ElementProcessor {
		public List<? extends IMFElement> getChildren(IWebMLElement e) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ISiteView sv = (ISiteView) e;
			children.addAll(sv.getAreaList());
			children.addAll(sv.getPageList());
			children.addAll(sv.getOperationGroupList());
			children.addAll(sv.getOperationUnitList());
			children.addAll(sv.getMasterPageList());
			children.addAll(sv.getPropertyList());
			children.addAll(sv.selectElements("layout:*"));
			children.add(sv.getComment());
			return children;
		}
        
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case ALL:
				String[] atts1 = new String[] {"layout:style", "layout:pageLayout", "layout:gridLayout",
						"layout:cellLayout", "layout:frameLayout", "layout:attributeLayout",
						"layout:fieldLayout", "layout:linkLayout", "layout:linkDisableCondition",
						"layout:linkVisibilityCondition", "layout:fieldDisableCondition",
						"layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition",
						"layout:gridVisibilityCondition", "layout:cellVisibilityCondition"};
				// ID_NAME is placed first and goes through addBooleanVariables together with the
				// layout attributes. ArrayUtils.addAll returns a new array typed Object[], hence
				// the cast, and ID_NAME itself is left unchanged.
				atts1 = (String[]) ArrayUtils.addAll(SearchQueryEngine.ID_NAME, atts1);
				atts1 = addBooleanVariables(atts1);
				if (searchAttribute(elem, atts1, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, SearchQueryEngine.NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case IDENTIFIER:
				String[] atts2 = new String[] {};
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS)) {
					atts2 = SearchQueryEngine.ID;
				} else {
					atts2 = new String[] {"layout:linkDisableCondition", "layout:linkVisibilityCondition",
							"layout:fieldDisableCondition", "layout:fieldVisibilityCondition",
							"layout:attributeVisibilityCondition", "layout:gridVisibilityCondition", 
							"layout:cellVisibilityCondition"};
				}
				atts2 = addBooleanVariables(atts2);
				// For LimitTo.ALL the id attributes are appended after addBooleanVariables, so
				// they bypass it. For DECLARATIONS they were passed through it above. Moving this
				// append above the addBooleanVariables call would change which names are searched.
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.ALL)) {
					atts2 = (String[]) ArrayUtils.addAll(atts2, SearchQueryEngine.ID);
				}
				if (searchAttribute(elem, atts2, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}
	
	/**
	 * Processor for SMTP server configurations. References to them are found through the
	 * smtpServer attribute.
	 */
	private static final class SMTPServerConfigurationProcessor extends ElementProcessor {

		public List<? extends IMFElement> getChildren(IWebMLElement e) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			ISMTPServerConfiguration smtpServerConfiguration = (ISMTPServerConfiguration)e;
			children.addAll(smtpServerConfiguration.getPropertyList());
			children.add(smtpServerConfiguration.getComment());
			return children;
		}
		
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case ALL:
				if (searchAttribute(elem, SearchQueryEngine.ID_NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case IDENTIFIER:
				// Every LimitTo value reaches one of the three branches, because the last one is a
				// plain else, so atts is always assigned before the search.
				String[] atts = (String[]) null;
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS)) {
					atts = SearchQueryEngine.ID;
				} else if (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
					atts = new String[] {"smtpServer"};
				} else {
					atts = (String[]) ArrayUtils.addAll(SearchQueryEngine.ID, new String[] {"smtpServer"});
				}
				if (searchAttribute(elem, atts, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, SearchQueryEngine.NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}
	
	private static final class DatabaseConfigurationProcessor extends ElementProcessor {
		
		public List<? extends IMFElement> getChildren(IWebMLElement e) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			IDatabaseConfiguration databaseConfiguration = (IDatabaseConfiguration)e;
			children.addAll(databaseConfiguration.getPropertyList());
			children.add(databaseConfiguration.getComment());
			return children;
		}
		
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case ALL:
				// Search kind ALL also matches the schema and database attributes on top of id and
				// name.
				String[] atts1 = (String[]) ArrayUtils.addAll(SearchQueryEngine.ID_NAME, new String[] {"schema", "database"});
				if (searchAttribute(elem, atts1, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, SearchQueryEngine.NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case IDENTIFIER:
				String[] atts = (String[]) null;
				// Only REFERENCES looks at the database attribute. DECLARATIONS and LimitTo.ALL
				// both fall through to the id attributes alone, so here LimitTo.ALL does not
				// include references.
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
					atts = new String[] {"database"};
				} else {
					atts = SearchQueryEngine.ID;
				}
				if (searchAttribute(elem, atts, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}
	
    /**
     * Processor for relationship roles. Its join columns are searched as children, before
     * properties and the comment.
     */
    private static final class RelationshipRoleProcessor extends AbstractDataModelElementProcessor {

        public List<? extends IMFElement> getChildren(IWebMLElement e) {
            IRelationshipRole relationship = (IRelationshipRole)e;
            List<IWebMLElement> children = new ArrayList<IWebMLElement>();
            children.addAll(relationship.getJoinColumnList());
            children.addAll(relationship.getPropertyList());
            children.add(relationship.getComment());
            return children;
        }
    	
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case ALL:
				String[] atts1 = (String[]) ArrayUtils.addAll(SearchQueryEngine.ID_NAME, new String[] {"db:database"});
				if (searchAttribute(elem, atts1, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, SearchQueryEngine.NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case IDENTIFIER:
				String[] ID_DATABASE = new String[]{};
				// DECLARATIONS uses the shared ID constant and REFERENCES the db:database and
				// derivationQuery references. Any other limit uses a literal list that spells out
				// "id" alongside those two.
				ID_DATABASE = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? SearchQueryEngine.ID : 
					(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) ? new String[] {"db:database", "derivationQuery"} : new String[] {"id", "db:database", "derivationQuery"});
				if (searchAttribute(elem, ID_DATABASE, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
    }
	
	/**
	 * Processor for data model attributes. It follows the relationship-role processor, with
	 * subType added to the reference attributes.
	 */
	private static final class AttributeProcessor extends AbstractDataModelElementProcessor {
    	
        public List<? extends IMFElement> getChildren(IWebMLElement e) {
            IAttribute attribute = (IAttribute)e;
            List<IWebMLElement> children = new ArrayList<IWebMLElement>();
            children.addAll(attribute.getJoinColumnList());
            children.addAll(attribute.getPropertyList());
            children.add(attribute.getComment());
            return children;
        }
        
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case ALL:
				// Search kind ALL adds the type, content type and the db schema, table and column
				// mapping attributes to id and name.
				String[] atts1 = (String[]) ArrayUtils.addAll(SearchQueryEngine.ID_NAME, new String[] {"type", "contentType", "db:schema", "db:table", "db:column"});
				if (searchAttribute(elem, atts1, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case IDENTIFIER:
				String[] ID_DATABASE = new String[] {};
				ID_DATABASE = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? SearchQueryEngine.ID : (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) ? new String[] {"db:database", "derivationQuery", "subType"} : new String[] {"id", "db:database", "derivationQuery", "subType"});
				if (searchAttribute(elem, ID_DATABASE, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, SearchQueryEngine.NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}
	
}
