/*
 * Models the sub-elements of a parsed rule over their dom4j elements. create picks a class from
 * the XML tag: Selector, the three condition kinds, or a plain SubElement. Each class reports its
 * own public interface. Names come from the elementName attribute, and a selector or condition
 * without one uses its tag name instead. Reference resolves a SubElementReference by searching the
 * owning rule's tree of sub-elements by name.
 */
package com.cyderex.ide.components.internal.core;

import com.cyderex.ide.components.core.model.validation.IAttributesCondition;
import com.cyderex.ide.components.core.model.validation.IKeyCondition;
import com.cyderex.ide.components.core.model.validation.IRelationshipRoleCondition;
import com.cyderex.ide.components.core.model.validation.ISelector;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.ISubElementReference;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.mf.core.IModelElement;

import java.util.List;

import org.dom4j.Element;

/**
 * An element that a validation rule's elements hold in the web model (SubElement), a selector or
 * one of a selector's conditions. Its elements are named by its elementName attribute; a selector
 * or condition without one by its own tag (Selector, KeyCondition, ...).
 */
class SubElement extends ValidationContainer implements ISubElement {

	/**
	 * This is kept so every sub-element, however deep, can return its owning rule directly without
	 * walking up through its parents.
	 */
	private final ValidationRule rule;

	SubElement(Element elem, ValidationModelElement parent, ValidationRule rule) {
		// A sub-element shares the document of the rule it belongs to.
		super(elem, parent, rule.document);
		this.rule = rule;
	}

	/**
	 * Any unknown tag, including SubElement itself, gets the plain class, so new kinds need a
	 * branch here to get their own interface.
	 */
	static SubElement create(Element elem, ValidationModelElement parent, ValidationRule rule) {
		String name = elem.getName();
		if ("Selector".equals(name)) {
			return new Selector(elem, parent, rule);
		} else if ("KeyCondition".equals(name)) {
			return new KeyCondition(elem, parent, rule);
		} else if ("AttributesCondition".equals(name)) {
			return new AttributesCondition(elem, parent, rule);
		} else if ("RelationshipRoleCondition".equals(name)) {
			return new RelationshipRoleCondition(elem, parent, rule);
		}
		return new SubElement(elem, parent, rule);
	}

	/**
	 * The model name follows getElementName, so a condition without elementName is known by its
	 * tag.
	 */
	String getModelName() {
		return getElementName();
	}

	/**
	 * Each subclass overrides this to report its own interface instead of ISubElement.
	 */
	public Class<? extends IModelElement> getPublicType() {
		return ISubElement.class;
	}

	public String getElementName() {
		// A missing attribute becomes an empty string, and surrounding whitespace is trimmed.
		String elementName = elem.attributeValue("elementName", "").trim();
		// <X elementName=" a "> gives "a", and <KeyCondition> without the attribute gives
		// "KeyCondition". A <SubElement> tag never falls back to its tag name, so without the
		// attribute its name is empty.
		return elementName.length() > 0 || "SubElement".equals(elem.getName()) ? elementName : elem.getName();
	}

	public List<ISubElementReference> getSubElementReferenceList() {
		return children(ISubElementReference.class);
	}

	public IValidationRule getValidationRule() {
		return rule;
	}

	public String toString() {
		return getElementName();
	}

	static final class Selector extends SubElement implements ISelector {
		Selector(Element elem, ValidationModelElement parent, ValidationRule rule) {
			super(elem, parent, rule);
		}

		public Class<? extends IModelElement> getPublicType() {
			return ISelector.class;
		}

		public IKeyCondition getKeyCondition() {
			// Only the first child condition of each kind is exposed, and null means the selector
			// has none.
			List<IKeyCondition> conditions = children(IKeyCondition.class);
			return conditions.isEmpty() ? null : conditions.get(0);
		}

		public IAttributesCondition getAttributesCondition() {
			List<IAttributesCondition> conditions = children(IAttributesCondition.class);
			return conditions.isEmpty() ? null : conditions.get(0);
		}

		public IRelationshipRoleCondition getRelationshipRoleCondition() {
			List<IRelationshipRoleCondition> conditions = children(IRelationshipRoleCondition.class);
			return conditions.isEmpty() ? null : conditions.get(0);
		}
	}

	static final class KeyCondition extends SubElement implements IKeyCondition {
		KeyCondition(Element elem, ValidationModelElement parent, ValidationRule rule) {
			super(elem, parent, rule);
		}

		public Class<? extends IModelElement> getPublicType() {
			return IKeyCondition.class;
		}
	}

	static final class AttributesCondition extends SubElement implements IAttributesCondition {
		AttributesCondition(Element elem, ValidationModelElement parent, ValidationRule rule) {
			super(elem, parent, rule);
		}

		public Class<? extends IModelElement> getPublicType() {
			return IAttributesCondition.class;
		}
	}

	static final class RelationshipRoleCondition extends SubElement implements IRelationshipRoleCondition {
		RelationshipRoleCondition(Element elem, ValidationModelElement parent, ValidationRule rule) {
			super(elem, parent, rule);
		}

		public Class<? extends IModelElement> getPublicType() {
			return IRelationshipRoleCondition.class;
		}
	}

	/**
	 * A reference (SubElementReference) to a sub element defined elsewhere in the rule: the
	 * first one, depth first in document order, whose elements have the referenced name.
	 */
	static final class Reference extends ValidationModelElement implements ISubElementReference {
		private final ValidationRule rule;

		Reference(Element elem, ValidationModelElement parent, ValidationRule rule) {
			// A reference shares the rule's document just as sub-elements do, but it is not a
			// container: it holds no properties or sub-elements of its own.
			super(elem, parent, rule.document);
			this.rule = rule;
		}

		public Class<? extends IModelElement> getPublicType() {
			return ISubElementReference.class;
		}

		public ISubElement getReferencedSubElement() {
			// The search always starts from the rule's top-level sub-elements, not from this
			// reference's position, so a name declared anywhere in the rule can be found.
			return find(rule.getSubElementList(), elem.attributeValue("elementName", ""));
		}

		private static ISubElement find(List<ISubElement> subElements, String name) {
			// Pre-order depth first: each sub-element is checked before its children, and a match
			// in an earlier sibling's subtree beats a later sibling. For example, in A{B(x)},
			// C(x), the search finds B.
			for (ISubElement subElement : subElements) {
				if (name.equals(subElement.getElementName())) {
					return subElement;
				}
				ISubElement found = find(subElement.getSubElementList(), name);
				if (found != null) {
					return found;
				}
			}
			// No sub-element in this branch has the name; the caller goes on with the next
			// sibling, and at the top this means the reference does not resolve.
			return null;
		}
	}
}
