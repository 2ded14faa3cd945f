package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.resources.IProject;

public class SearchQueryEngine {

	/**
	 * Shared search logic for units and sub-units, driven by the unit properties that each element
	 * declares.
	 */
	private abstract static class AbstractSubUnitProcessor extends ElementProcessor {

		/**
		 * Returns a result for the unit when the given property's value matches, otherwise null.
		 */
		private AbstractSearchResultElement getElementReference(IProject project, IUnitProperty prop, IWebMLElement unit,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			if (prop == null)
				return null;

			if (IUnitProperty.TYPES_BY_ELEMENT_NAMES == null)
				return null;

			// The property's type name is mapped to its Type. A name with no mapping gives no
			// result rather than an exception.
			IUnitProperty.Type type = (IUnitProperty.Type) IUnitProperty.TYPES_BY_ELEMENT_NAMES.get(prop.getType());
			if (type == null)
				return null;
			switch (type) {
			case ATTRIBUTES:
			case CONTEXT_PARAMETERS:
			case COLLECTOR_URL_FRAGMENT:
			case PARAMETER_COLLECTOR_TYPE:
			case ENUM:
			case JOB:
			case MODULE:
			case REL_ROLE_CHAIN:
				// The attribute value is matched using the separator characters of its type, with
				// the model root passed along.
				if (searchAttributes(unit.valueOf("@" + prop.get("attributeName")), data, type.separatorChars,
						unit.getRootElement())) {
					return new SearchResultElement(project, unit, searchResultElementsContainer);
				}
				return null;
			// Both the value attribute and the type attribute are tried, in that order. Either hit
			// reports the unit.
			case CONTENT_TYPE:
				if (searchAttribute(unit, new String[] { prop.get("attributeName") }, data,
						searchResultElementsContainer)) {
					return new SearchResultElement(project, unit, searchResultElementsContainer);
				} else if (searchAttribute(unit, new String[] { prop.get("typeAttributeName") }, data,
						searchResultElementsContainer)) {
					return new SearchResultElement(project, unit, searchResultElementsContainer);
				}
				return null;
			// The unit itself is reported, not the child element that matched. The scan stops at
			// the first matching child.
			case LIST:
			case SORT_ATTRIBUTES:
				List<? extends IMFElement> elements = unit.selectElements(prop.get("elementName"));
				for (IMFElement el : elements) {
					if (searchAttribute((IWebMLElement) el, new String[] { prop.get("attributeName") }, data,
							searchResultElementsContainer)) {
						return new SearchResultElement(project, unit, searchResultElementsContainer);
					}
				}
				return null;
			// The type attribute is tried first, then the sub-type attribute.
			case TYPE:
				if (searchAttribute(unit, new String[] { prop.get("typeAttributeName") }, data,
						searchResultElementsContainer)) {
					return new SearchResultElement(project, unit, searchResultElementsContainer);
				} else if (searchAttribute(unit, new String[] { prop.get("subTypeAttributeName") }, data,
						searchResultElementsContainer)) {
					return new SearchResultElement(project, unit, searchResultElementsContainer);
				}
				return null;
			case TEXT:
				List<? extends IMFElement> propElems = unit.selectElements(prop.get("elementName"));
				for (IMFElement el : propElems) {
					if (searchText((IWebMLElement) el, data)) {
						return new SearchResultElement(project, unit, searchResultElementsContainer);
					}
				}
				return null;
			// Any other type is checked against the single attribute named by the property.
			default:
				if (searchAttribute(unit, new String[] { prop.get("attributeName") }, data,
						searchResultElementsContainer)) {
					return new SearchResultElement(project, unit, searchResultElementsContainer);
				}
				return null;
			}
		}

		/**
		 * Collects matches for a unit, sub-unit or service data provider from its declared unit
		 * properties, then adds one more entry if any id-reference attribute copied by its
		 * clipboard handler matches. Other element kinds skip the property pass, and an element
		 * with nothing to check yields an empty list.
		 */
		protected final List<AbstractSearchResultElement> searchUnitProperties(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			List<AbstractSearchResultElement> elements = new ArrayList<AbstractSearchResultElement>();

			IUnitPropertyHolder propHolder = null;
			if (elem instanceof IUnit || elem instanceof ISubUnit || elem instanceof IServiceDataProvider) {
				propHolder = UnitHelper.getUnitPropertyHolder(elem);
			}

			if (propHolder != null) {
				List<IUnitProperty> properties = propHolder.getProperties();
				for (IUnitProperty prop : properties) {
					// Each remaining property yields one entry, which is null when it does not
					// match, so the returned list can contain nulls and callers must filter them.
					if (prop.getType() != IUnitProperty.Type.ORDERING.getElementName())
						elements.add(getElementReference(project, prop, elem, data, searchResultElementsContainer));
				}
			}

			// id-reference attributes copied by the clipboard handler, ordering attributes excluded
			List<String> idRefs = new ArrayList<String>();
			// The clipboard handler must be an AbstractMFClipboardHandler, or this cast throws.
			AbstractMFClipboardHandler hnd = (AbstractMFClipboardHandler) elem.getClipboardHandler();
			for (IClipboardAttributeDescriptor attr : hnd.getAttributesToCopy()) {
				if (attr.isIdRefsType() && !(attr instanceof ClipboardOrderAttributeDescriptor))
					idRefs.add(attr.getAttributeName());
			}
			// Checking isEmpty first skips the search when the element has no id-reference
			// attributes.
			if (!idRefs.isEmpty() && searchAttribute(elem, idRefs.toArray(new String[] {}), data,
					searchResultElementsContainer))
				elements.add(new SearchResultElement(project, elem, searchResultElementsContainer));

			return elements;
		}

		/**
		 * Returns at most one result for the element, however many attributes or properties match.
		 * DECLARATIONS checks only the ID attribute, REFERENCES checks only the properties and
		 * id-references, and ALL tries the declaration before the references.
		 */
		protected final AbstractSearchResultElement getElementByIdentifier(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getLimitTo()) {
			case DECLARATIONS:
				if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case REFERENCES:
				List<AbstractSearchResultElement> elements = searchUnitProperties(project, elem, data,
						searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null)
							notNullElements.add(result);
					}
					if (!notNullElements.isEmpty())
						return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				elements = searchUnitProperties(project, elem, data, searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null)
							notNullElements.add(result);
					}
					if (!notNullElements.isEmpty())
						return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}

	}

	private static final class VRuleProcessor extends AbstractSubVRuleProcessor {
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			IVRule vRule = (IVRule) elem;
			children.addAll(vRule.getSubVRuleList());
			children.addAll(vRule.getPropertyList());
			children.add(vRule.getComment());
			return children;
		}

		/**
		 * IDENTIFIER is handled by the declaration and reference search, NAME checks only the name
		 * attribute, and ALL checks id and name before the rule's properties. Any other search
		 * kind yields null.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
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
				List<AbstractSearchResultElement> elements = searchVRuleProperties(project, elem, data,
						searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null)
							notNullElements.add(result);
					}
					if (!notNullElements.isEmpty())
						return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	private static final class UnitProcessor extends AbstractSubUnitProcessor {
		/**
		 * Children are gathered in a fixed order: sub-units, rules, the three outgoing link lists,
		 * properties, then the comment.
		 */
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			IUnit unit = (IUnit) elem;
			children.addAll(unit.getSubUnitList());
			children.addAll(unit.getVRuleList());
			children.addAll(unit.getOutgoingLinkList());
			children.addAll(unit.getOutgoingKOLinkList());
			children.addAll(unit.getOutgoingOKLinkList());
			children.addAll(unit.getPropertyList());
			children.add(unit.getComment());
			return children;
		}

		/**
		 * IDENTIFIER is handled by the declaration and reference search, NAME checks only the name
		 * attribute, and ALL checks id and name before the unit properties. Any other search kind
		 * yields null.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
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
				List<AbstractSearchResultElement> elements = searchUnitProperties(project, elem, data,
						searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null)
							notNullElements.add(result);
					}
					if (!notNullElements.isEmpty())
						return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	private static final class SubUnitProcessor extends AbstractSubUnitProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			ISubUnit unit = (ISubUnit) elem;
			children.addAll(unit.getSubUnitList());
			children.addAll(unit.getVRuleList());
			children.add(unit.getComment());
			// Sub-units of each direct sub-unit, and their comments, are also added, so this list
			// reaches two levels down.
			for (ISubUnit subUnit : unit.getSubUnitList()) {
				children.addAll(subUnit.getSubUnitList());
				children.add(subUnit.getComment());
			}
			children.addAll(unit.getPropertyList());
			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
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
				List<AbstractSearchResultElement> elements = searchUnitProperties(project, elem, data,
						searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null)
							notNullElements.add(result);
					}
					if (!notNullElements.isEmpty())
						return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}

	}

}
