/*
 * Wraps each dom4j element of a rule descriptor in a model element, which registers itself in an
 * identity map of its descriptor when it is constructed. That map is the only way back from XML
 * nodes to model elements, and both XPath selection and child listing use it. readChildren walks
 * the tree top-down: it picks a subclass by tag name and then recurses. An element's children
 * therefore exist only after readChildren has reached them. A property value is read from the
 * attribute named by the uncapitalized simple name of the property type.
 */
package com.cyderex.ide.components.internal.core;

import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelProperty;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * An element of a validation rule's descriptor (ValidationRule.xml), over its XML element. A
 * property class names the attribute that holds it: <code>MaxCard</code> is read from
 * <code>@maxCard</code>, <code>AttributeName</code> from <code>@attributeName</code>.
 */
abstract class ValidationModelElement implements IModelElement {

	/** The descriptor a rule was read from: every element of it maps to its model element. */
	static final class Document implements IModelDocument {
		/**
		 * IdentityHashMap compares keys by reference, so lookups must pass the same node objects
		 * of this dom4j tree; an equal but separate copy of an element would not be found.
		 */
		final Map<Element, ValidationModelElement> elements = new IdentityHashMap<Element, ValidationModelElement>();
	}

	final Element elem;
	private final ValidationModelElement parent;
	final Document document;

	ValidationModelElement(Element elem, ValidationModelElement parent, Document document) {
		this.elem = elem;
		this.parent = parent;
		this.document = document;
		// Because each element registers itself in the constructor, it is findable as soon as it
		// is built. A node for which no model element was ever constructed stays invisible to
		// select and children.
		document.elements.put(elem, this);
	}

	public IModelDocument getDocument() {
		return document;
	}

	public IModelElement getParentElement() {
		return parent;
	}

	/** Nodes the expression selects that are no model element (attributes, text, unknown tags) are left out. */
	public IModelElement selectSingle(String xpathExpr) {
		List<IModelElement> selected = select(xpathExpr);
		// select keeps the node order of selectNodes and drops non-model nodes, so this returns
		// the first node that is a model element, which need not be the first node selected.
		return selected.isEmpty() ? null : selected.get(0);
	}

	public List<IModelElement> select(String xpathExpr) {
		List<IModelElement> selected = new ArrayList<IModelElement>();
		for (Object node : elem.selectNodes(xpathExpr)) {
			ValidationModelElement e = document.elements.get(node);
			if (e != null) {
				selected.add(e);
			}
		}
		return selected;
	}

	public String valueOf(String xpathExpr) {
		return elem.valueOf(xpathExpr);
	}

	public String getStringValue(Class<? extends IModelProperty> prop) {
		// Example: IValidationRule.Type has the simple name "Type", so its value is read from
		// @type. A missing attribute gives "" rather than null.
		return elem.attributeValue(StringUtils.uncapitalize(prop.getSimpleName()), "");
	}

	public String getText() {
		return elem.getText();
	}

	/** The children of the given kind, in document order. */
	<T> List<T> children(Class<T> type) {
		List<T> children = new ArrayList<T>();
		for (Object child : elem.elements()) {
			ValidationModelElement e = document.elements.get(child);
			// isInstance(null) is false, so a child whose tag created no model element is skipped
			// without a separate null check.
			if (type.isInstance(e)) {
				children.add(type.cast(e));
			}
		}
		return children;
	}

	/**
	 * Reads the children of the element: sub elements, selectors and their conditions, references,
	 * properties (element names ending in "Property") and enumeration items.
	 */
	final void readChildren(ValidationRule rule) {
		for (Object o : elem.elements()) {
			Element child = (Element) o;
			String name = child.getName();
			ValidationModelElement e;
			// Tags are tested in this order. Tags that match none of them, such as Description,
			// IsEnabled or Proposals, get no model element and remain reachable only as text
			// through valueOf.
			if ("SubElement".equals(name) || "Selector".equals(name) || name.endsWith("Condition")) {
				e = SubElement.create(child, this, rule);
			} else if ("SubElementReference".equals(name)) {
				e = new SubElement.Reference(child, this, rule);
			} else if (name.endsWith("Property")) {
				e = ValidationProperty.create(child, this);
			} else if ("EnumItem".equals(name)) {
				e = new ValidationProperty.EnumItem(child, this);
			} else {
				continue;
			}
			// The same rule is passed all the way down, so elements at every depth belong to one
			// rule and its document. Each child's whole subtree is built before the next sibling.
			e.readChildren(rule);
		}
	}

	public String toString() {
		return elem.getName();
	}
}
