package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.components.core.model.validation.IOrderingProperty;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.units.core.IUnitProperty;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

/**
 * Holds the search processors for layout elements and sub-validation rules. Each one picks, from
 * the SearchPatternData, which attributes of an element are matched.
 */
public class SearchQueryEngine {
	private static final class LayoutUnitProcessor extends AbstractLayoutElementProcessor {

		private LayoutUnitProcessor() {
			super();
		}

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			// Children are collected in this order: properties, the comment, then every element in
			// the layout namespace.
			List<IMFElement> children = new ArrayList<IMFElement>();
			ILayoutUnit unit = (ILayoutUnit) elem;
			children.addAll(unit.getPropertyList());
			children.add(unit.getComment());
			children.addAll(unit.selectElements("layout:*"));
			return children;
		}

		@Override
		protected String getRefAttributeName() {
			// The same attribute is among those searched for identifier references below.
			return "unitId";
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER: 
				// Under DECLARATIONS the list starts empty, so any match can only come from the
				// names addBooleanVariables adds.
				String[] REF_CONDITION = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0] : 
					new String[] { "layout:linkDisableCondition", "layout:linkVisibilityCondition", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition", "layout:unitVisibilityCondition", "unitId" };
				// The returned array replaces the list, and only that array is searched.
				REF_CONDITION = addBooleanVariables(REF_CONDITION);
				if (searchAttribute(elem, REF_CONDITION, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, "label", data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = new String[] { "label", "layout:style", "layout:frameLayout", "layout:unitLayout", "layout:attributeLayout", "layout:fieldLayout",
						"layout:linkLayout", "layout:linkDisableCondition", "layout:linkVisibilityCondition", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition", "layout:unitVisibilityCondition", "unitId" };
				elemAttributes = addBooleanVariables(elemAttributes);
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
			}
			return null;
		}
	}
	
	private static final class LayoutAttributeProcessor extends AbstractLayoutElementProcessor {

		private LayoutAttributeProcessor() {
			super();
		}

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ILayoutAttribute attr = (ILayoutAttribute) elem;
			children.addAll(attr.getPropertyList());
			children.add(attr.getComment());
			children.addAll(attr.selectElements("layout:*"));
			return children;
		}

		@Override
		protected String getRefAttributeName() {
			return "attribute";
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER: 
				// These lists are not passed through addBooleanVariables, so under DECLARATIONS
				// the list stays empty.
				String[] REF_CONDITION = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0] : new String[] { "layout:linkDisableCondition", "attribute", "layout:attributeVisibilityCondition" };
				if (searchAttribute(elem, REF_CONDITION, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, "label", data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				// Narrower than the unit list: only the label, the style and the attribute layout.
				String[] elemAttributes = new String[] { "label", "layout:style", "layout:attributeLayout" };
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
			}
			return null;
		}
	}
	
	private static final class LayoutFieldProcessor extends AbstractLayoutElementProcessor {

		private LayoutFieldProcessor() {
			super();
		}

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ILayoutField field = (ILayoutField) elem;
			children.addAll(field.getPropertyList());
			children.add(field.getComment());
			children.addAll(field.selectElements("layout:*"));
			return children;
		}

		@Override
		protected String getRefAttributeName() {
			return "field";
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER: 
				// Under DECLARATIONS only the names added by addBooleanVariables are searched.
				String[] REF_CONDITION = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0] : 
					new String[] { "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "field" };
				REF_CONDITION = addBooleanVariables(REF_CONDITION);
				if (searchAttribute(elem, REF_CONDITION, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, "label", data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = new String[] { "label", "layout:style", "layout:fieldLayout", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "field" };
				elemAttributes = addBooleanVariables(elemAttributes);
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
			}
			return null;
		}
	}
	
	private static final class LayoutLinkProcessor extends AbstractLayoutElementProcessor {

		private LayoutLinkProcessor() {
			super();
		}

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ILayoutLink link = (ILayoutLink) elem;
			children.addAll(link.getPropertyList());
			children.add(link.getComment());
			children.addAll(link.selectElements("layout:*"));
			return children;
		}

		@Override
		protected String getRefAttributeName() {
			return "link";
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Under DECLARATIONS only the names added by addBooleanVariables are searched.
				String[] REF_CONDITION = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0] :
					new String[] { "layout:linkDisableCondition", "layout:linkVisibilityCondition", "link" };
				REF_CONDITION = addBooleanVariables(REF_CONDITION);
				if (searchAttribute(elem, REF_CONDITION, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, "label", data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = new String[] { "label", "layout:style", "layout:linkLayout", "layout:linkDisableCondition", "layout:linkVisibilityCondition", "link" };
				elemAttributes = addBooleanVariables(elemAttributes);
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
			}
			return null;
		}
	}
	
	private static abstract class AbstractSubVRuleProcessor extends ElementProcessor {

		private AbstractSubVRuleProcessor() {
			super();
		}

		private AbstractSearchResultElement getElementReference(IProject project, IValidationProperty property, IWebMLElement vRuleElement, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			if (property == null) {
				return null;
			}
			// Without the type table nothing is searched and null is returned.
			if (IUnitProperty.TYPES_BY_ELEMENT_NAMES == null) {
				return null;
			}
			String separatorChars = VRuleHelper.getSeparatorChars(property);
			// A property without separator characters gives no result.
			if (!StringUtils.isEmpty(separatorChars)) {
				// Reads the element attribute named by the property's attributeName, so a property
				// with attributeName "target" reads "@target". The value is split on the separator
				// characters and matched with the root element passed along.
				if (searchAttributes(vRuleElement.valueOf(new StringBuilder("@").append(property.valueOf("@attributeName")).toString()), data, separatorChars, vRuleElement.getRootElement())) {
					return new SearchResultElement(project, vRuleElement, searchResultElementsContainer);
				}
			}
			return null;
		}

		/**
		 * Yields one entry per non-ordering validation property plus at most one for the id-ref
		 * attributes. Every non-null entry wraps elem itself.
		 */
		protected final List<AbstractSearchResultElement> searchVRuleProperties(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			List<AbstractSearchResultElement> elements = new ArrayList<AbstractSearchResultElement>();
			IAbstractVRuleElement vRuleElement = null;
			IValidationContainer validationContainer = null;
			// Any other element gets no container, so only the clipboard id-ref attributes below
			// are searched for it.
			if (elem instanceof IAbstractVRuleElement) {
				vRuleElement = (IAbstractVRuleElement) elem;
				validationContainer = VRuleHelper.getValidationContainer(vRuleElement);
			}
			if (validationContainer != null) {
				for (IValidationProperty property : validationContainer.getPropertyList()) {
					if (!(property instanceof IOrderingProperty)) {
						// getElementReference returns null for each property that does not match,
						// so this list can hold nulls. Callers drop them before deciding on a hit.
						elements.add(getElementReference(project, property, elem, data, searchResultElementsContainer));
					}
				}
			}
			List<String> idRefs = new ArrayList<String>();
			// The cast requires an AbstractMFClipboardHandler; any other handler type throws
			// ClassCastException.
			AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) elem.getClipboardHandler();
			for (IClipboardAttributeDescriptor attributeDescriptor : clipboardHandler.getAttributesToCopy()) {
				// Only id-ref attributes count as references, and order descriptors are left out
				// whatever their type.
				if (attributeDescriptor.isIdRefsType() && !(attributeDescriptor instanceof ClipboardOrderAttributeDescriptor)) {
					idRefs.add(attributeDescriptor.getAttributeName());
				}
			}
			// With no id-ref attributes the attribute search is not run at all.
			if (!idRefs.isEmpty() && searchAttribute(elem, idRefs.toArray(new String[0]), data, searchResultElementsContainer)) {
				elements.add(new SearchResultElement(project, elem, searchResultElementsContainer));
			}
			return elements;
		}

		/**
		 * DECLARATIONS matches only the id and REFERENCES only the properties and id-ref
		 * attributes. ALL tries the id first and falls back to the references. A hit always
		 * returns a new result for elem, not for the matching property.
		 */
		protected final AbstractSearchResultElement getElementByIdentifier(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getLimitTo()) {
			case DECLARATIONS:
				if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				List<AbstractSearchResultElement> elements = searchVRuleProperties(project, elem, data, searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null) {
							notNullElements.add(result);
						}
					}
					// A list holding only nulls means no property matched, so there is no result.
					if (!notNullElements.isEmpty()) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
				break;
			case REFERENCES:
				elements = searchVRuleProperties(project, elem, data, searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null) {
							notNullElements.add(result);
						}
					}
					if (!notNullElements.isEmpty()) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
				break;
			}
			return null;
		}
	}
	
	private static final class SubVRuleProcessor extends AbstractSubVRuleProcessor {

		private SubVRuleProcessor() {
			super();
		}

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			// Collects sub-rules two levels deep with their comments, then the rule's own
			// properties. Deeper sub-rules are not added here.
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			ISubVRule vRule = (ISubVRule) elem;
			children.addAll(vRule.getSubVRuleList());
			children.add(vRule.getComment());
			for (ISubVRule subVRule : vRule.getSubVRuleList()) {
				children.addAll(subVRule.getSubVRuleList());
				children.add(subVRule.getComment());
			}
			children.addAll(vRule.getPropertyList());
			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER: 
				return getElementByIdentifier(project, elem, data, searchResultElementsContainer);
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				// A match on id or name returns at once, before the validation properties are
				// searched.
				if (searchAttribute(elem, ID_NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				List<AbstractSearchResultElement> elements = searchVRuleProperties(project, elem, data, searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null) {
							notNullElements.add(result);
						}
					}
					if (!notNullElements.isEmpty()) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
			}
			return null;
		}
	}
}
