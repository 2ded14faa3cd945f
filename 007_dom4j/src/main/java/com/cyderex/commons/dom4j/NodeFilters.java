/*
 * Static factories for dom4j NodeFilter instances: by node type, by element or attribute QName
 * (optionally limited to the attribute's parent element QName), by XPath, or by a Guava predicate.
 * Type-only filters are shared constants, while name, XPath and predicate filters are created per
 * call. All of them except the XPath filter extend AbstractFilter, whose toString joins
 * descriptions that each subclass adds, such as "Nodes of type Attribute and qname 'id' and parent
 * qname 'item'".
 */
package com.cyderex.commons.dom4j;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.NodeFilter;
import org.dom4j.QName;
import org.dom4j.xpath.DefaultXPath;

/**
 * Utility class implementing %dom4j {@link NodeFilter}s.
 */
public final class NodeFilters {

	private NodeFilters() {
		// Private utility class constructor
	}

	public static NodeFilter element() {
		return ELEMENT_TYPE_FILTER;
	}
	
	/**
	 * The filter matches with QName.equals against the element's QName, so the name built here
	 * must agree with the element's name in full.
	 */
	public static NodeFilter element(String name) {
		Preconditions.checkNotNull(name);
		return new ElementFilter(QName.get(name));
	}
	
	public static NodeFilter element(QName qname) {
		Preconditions.checkNotNull(qname);
		return new ElementFilter(qname);
	}
	
	public static NodeFilter attribute() {
		return ATTRIBUTE_TYPE_FILTER;
	}
	
	public static NodeFilter attribute(String name) {
		Preconditions.checkNotNull(name);
		return new AttributeFilter(QName.get(name), null);
	}
	
	public static NodeFilter attribute(QName qname) {
		Preconditions.checkNotNull(qname);
		return new AttributeFilter(qname, null);
	}
	
	/**
	 * Matches the named attribute only when its parent element has elementQName; the unlimited
	 * variants pass null for the parent instead.
	 */
	public static NodeFilter attributeLimited(String name, String elementName) {
		Preconditions.checkNotNull(name);
		Preconditions.checkNotNull(elementName);
		return new AttributeFilter(QName.get(name), QName.get(elementName));
	}
	
	public static NodeFilter attributeLimited(QName qname, QName elementQName) {
		Preconditions.checkNotNull(qname);
		Preconditions.checkNotNull(elementQName);
		return new AttributeFilter(qname, elementQName);
	}
	
	public static NodeFilter text() {
		return TEXT_TYPE_FILTER;
	}
	
	public static NodeFilter cdata() {
		return CDATA_TYPE_FILTER;
	}
	
	public static NodeFilter processingInstruction() {
		return PROCESSING_INSTRUCTION_TYPE_FILTER;
	}
	
	public static NodeFilter comment() {
		return COMMENT_TYPE_FILTER;
	}
	
	public static NodeFilter document() {
		return DOCUMENT_TYPE_FILTER;
	}
	
	/**
	 * These constants are assigned during class initialisation, which finishes before any caller
	 * can invoke the static getters above.
	 */
	private static final TypeFilter ELEMENT_TYPE_FILTER = new TypeFilter(Node.ELEMENT_NODE);
	
	private static final TypeFilter ATTRIBUTE_TYPE_FILTER = new TypeFilter(Node.ATTRIBUTE_NODE);
	
	private static final TypeFilter TEXT_TYPE_FILTER = new TypeFilter(Node.TEXT_NODE);

	private static final TypeFilter CDATA_TYPE_FILTER = new TypeFilter(Node.CDATA_SECTION_NODE);
	
	private static final TypeFilter PROCESSING_INSTRUCTION_TYPE_FILTER = new TypeFilter(Node.PROCESSING_INSTRUCTION_NODE);

	private static final TypeFilter COMMENT_TYPE_FILTER = new TypeFilter(Node.COMMENT_NODE);
	
	private static final TypeFilter DOCUMENT_TYPE_FILTER = new TypeFilter(Node.DOCUMENT_NODE);
	
	private static class TypeFilter extends AbstractFilter {
		
		/**
		 * Indexed directly by the dom4j node type code, so for example ATTRIBUTE_NODE selects
		 * "Attribute"; the order must follow those codes.
		 */
		private static final String[] NODE_TYPE_NAMES = {
			"Node",
			"Element",
			"Attribute",
			"Text",
			"CDATA",
			"Entity",
			"Entity",
			"ProcessingInstruction",
			"Comment",
			"Document",
			"DocumentType",
			"DocumentFragment",
			"Notation",
			"Namespace",
			"Unknown"
	};

		private final int nodeType;
		
		private TypeFilter(int nodeType) {
			this.nodeType = nodeType;
		}

		/* (non-Javadoc)
		 * @see org.dom4j.NodeFilter#matches(org.dom4j.Node)
		 */
		@Override
		public boolean matches(Node node) {
			if (node.getNodeType() == nodeType) {
				return true;
			}
			return false;
		}

		@Override
		protected void addToStringParts(List<String> parts) {
			parts.add("of type " + NODE_TYPE_NAMES[nodeType]);			
		}
		
	}

	private static class ElementFilter extends TypeFilter {
		
		private final QName qname;

		private ElementFilter(QName qname) {
			super(Node.ELEMENT_NODE);
			this.qname = qname;
		}

		/* (non-Javadoc)
		 * @see org.dom4j.NodeFilter#matches(org.dom4j.Node)
		 */
		@Override
		public boolean matches(Node node) {
			// The inherited type check runs first, which is what makes the cast to Element below
			// valid.
			if (!super.matches(node)) {
				return false;
			}
			Element element = (Element) node;
			return qname.equals(element.getQName());
		}

		@Override
		protected void addToStringParts(List<String> parts) {
			super.addToStringParts(parts);
			parts.add("qname '" + qname.getQualifiedName() + "'");			
		}
		
	}

	private static class AttributeFilter extends TypeFilter {
		
		private final QName qname;

		private final QName parentQname;
		
		private AttributeFilter(QName qname, QName parentQname) {
			super(Node.ATTRIBUTE_NODE);
			this.qname = qname;
			this.parentQname = parentQname;
		}

		/* (non-Javadoc)
		 * @see org.dom4j.NodeFilter#matches(org.dom4j.Node)
		 */
		@Override
		public boolean matches(Node node) {
			if (!super.matches(node)) {
				return false;
			}
			Attribute attribute = (Attribute) node;
			if (!qname.equals(attribute.getQName())) {
				return false;
			}
			// A null parentQname accepts the attribute on any element; otherwise the parent's
			// QName must be equal as well.
			if (parentQname != null && !parentQname.equals(attribute.getParent().getQName())) {
				return false;
			}
			return true;
		}

		@Override
		protected void addToStringParts(List<String> parts) {
			super.addToStringParts(parts);
			parts.add("qname '" + qname.getQualifiedName() + "'");			
			if (parentQname != null) {
				parts.add("parent qname '" + parentQname.getQualifiedName() + "'");			
			}
		}
		
	}

	/**
	 * DefaultXPath is itself a NodeFilter, so no wrapper is needed; it keeps its own toString
	 * rather than AbstractFilter's.
	 */
	public static NodeFilter forXpath(String xpath) {
		Preconditions.checkNotNull(xpath);
		return new DefaultXPath(xpath);
	}

	/**
	 * The predicate is applied to nodes of every type, so it must handle any Node it is given.
	 */
	public static NodeFilter forPredicate(final Predicate<Node> predicate) {
		Preconditions.checkNotNull(predicate);
		return new AbstractFilter() {
			
			@Override
			public boolean matches(Node node) {
				return predicate.apply(node);
			}

			@Override
			protected void addToStringParts(List<String> parts) {
				parts.add("matching predicate " + predicate);
			}
			
		};
	}
	
	private static abstract class AbstractFilter implements NodeFilter {

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Each subclass appends after its superclass, so the type text comes first, followed
			// by the name and parent parts.
			List<String> parts = Lists.newArrayList();
			addToStringParts(parts);
			return "Nodes " + Joiner.on(" and ").join(parts);
		}

		protected abstract void addToStringParts(List<String> parts);
		
	}
}
