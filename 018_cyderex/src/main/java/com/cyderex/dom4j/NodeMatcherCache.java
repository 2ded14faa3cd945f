/*
 * Turns an XPath string into a reusable NodeMatcher, using a direct tree walk where the parsed
 * expression allows it and full XPath evaluation otherwise. get trims the string and routes it by
 * prefix to one of four LazyMaps. Each map builds a matcher through its Transformer on the first
 * lookup and keeps it under the full trimmed string. The transformers split the expression with
 * XPathParts and combine name predicates from ElementPredicateCache with the factory's condition
 * predicates.
 */
package com.cyderex.dom4j;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;

final class NodeMatcherCache {

	private Map allElementsMatcherCache;
	private Map descendantsMatcherCache;
	private Map anyChildrenMatcherCache;
	private Map childrenMatcherCache;
	private FastDocumentFactory docFactory;

	@SuppressWarnings("unchecked")
	public NodeMatcherCache(FastDocumentFactory docFactory) {
		Transformer allElementsMatcherTransformer = new Transformer() {

			public Object transform(Object input) {
				String xpath = (String) input;
				// Drops the leading "//", so for "//item" the parts are built from "item"; a
				// complex result still passes the full original string to forXPath.
				XPathParts parts = new XPathParts(xpath.substring(2),
						NodeMatcherCache.this.docFactory);
				if (parts.isComplex()) {
					return NodeMatcher.forXPath(xpath, NodeMatcherCache.this.docFactory);
				} else if (parts.isStar()) {
					return NodeMatcher.allElements().addPredicate(
							NodeMatcherCache.this.docFactory.getElementPredicateCache()
									.matchesXPathConditions(parts.getConditions()));
				} else if (parts.getNamespaceURI() != null) {
					// When the parts report a namespace URI, elements must match both the local
					// name and that URI; otherwise only the local name is compared, and the
					// conditions are ANDed on in both cases.
					return NodeMatcher.allElements().addPredicate(
							ElementPredicateCache.hasQualifiedName(
									parts.getLocalName(), parts.getNamespaceURI()))
							.addPredicate(
									NodeMatcherCache.this.docFactory
											.getElementPredicateCache()
											.matchesXPathConditions(
													parts.getConditions()));
				} else {
					return NodeMatcher.allElements().addPredicate(
							ElementPredicateCache.hasLocalName(parts.getLocalName()))
							.addPredicate(
									NodeMatcherCache.this.docFactory
											.getElementPredicateCache()
											.matchesXPathConditions(
													parts.getConditions()));
				}
			}

		};
		allElementsMatcherCache = LazyMap.decorate(new HashMap(),
				allElementsMatcherTransformer);
		Transformer descendantsMatcherTransformer = new Transformer() {

			public Object transform(Object input) {
				String xpath = (String) input;
				// Drops the leading ".//"; ".//item" yields parts for "item", and the walk covers
				// the start element's descendants but not the element itself.
				XPathParts parts = new XPathParts(xpath.substring(3),
						NodeMatcherCache.this.docFactory);
				if (parts.isComplex()) {
					return NodeMatcher.forXPath(xpath, NodeMatcherCache.this.docFactory);
				} else if (parts.isStar()) {
					return NodeMatcher.descendants().addPredicate(
							NodeMatcherCache.this.docFactory.getElementPredicateCache()
									.matchesXPathConditions(parts.getConditions()));
				} else if (parts.getNamespaceURI() != null) {
					return NodeMatcher.descendants()
							.addPredicate(
									ElementPredicateCache.hasQualifiedName(
											parts.getLocalName(), parts.getNamespaceURI()))
							.addPredicate(
									NodeMatcherCache.this.docFactory
											.getElementPredicateCache()
											.matchesXPathConditions(
													parts.getConditions()));
				} else {
					return NodeMatcher.descendants()
							.addPredicate(
									ElementPredicateCache.hasLocalName(parts.getLocalName()))
							.addPredicate(
									NodeMatcherCache.this.docFactory
											.getElementPredicateCache()
											.matchesXPathConditions(
													parts.getConditions()));
				}
			}

		};
		descendantsMatcherCache = LazyMap.decorate(new HashMap(),
				descendantsMatcherTransformer);
		Transformer anyChildrenMatcherTransformer = new Transformer() {

			public Object transform(Object input) {
				String xpath = (String) input;
				XPathParts parts = new XPathParts(xpath, NodeMatcherCache.this.docFactory);
				if (parts.isComplex()) {
					return NodeMatcher.forXPath(xpath, NodeMatcherCache.this.docFactory);
				} else if (parts.isStar()) {
					return NodeMatcher.children().addPredicate(
							NodeMatcherCache.this.docFactory.getElementPredicateCache()
									.matchesXPathConditions(parts.getConditions()));
				} else {
					// A leading '*' whose parts are reported as neither complex nor a plain star
					// is evaluated as full XPath.
					return NodeMatcher.forXPath(xpath, NodeMatcherCache.this.docFactory);
				}
			}

		};
		anyChildrenMatcherCache = LazyMap.decorate(new HashMap(),
				anyChildrenMatcherTransformer);
		Transformer childrenMatcherTransformer = new Transformer() {

			public Object transform(Object input) {
				String xpath = (String) input;
				// No prefix is stripped, so the whole expression is treated as a child step from
				// the start element.
				XPathParts parts = new XPathParts(xpath, NodeMatcherCache.this.docFactory);
				if (parts.isComplex()) {
					return NodeMatcher.forXPath(xpath, NodeMatcherCache.this.docFactory);
				} else if (parts.isStar()) {
					return NodeMatcher.children().addPredicate(
							NodeMatcherCache.this.docFactory.getElementPredicateCache()
									.matchesXPathConditions(parts.getConditions()));
				} else if (parts.getNamespaceURI() != null) {
					return NodeMatcher.children()
							.addPredicate(
									ElementPredicateCache.hasQualifiedName(
											parts.getLocalName(), parts.getNamespaceURI()))
							.addPredicate(
									NodeMatcherCache.this.docFactory
											.getElementPredicateCache()
											.matchesXPathConditions(
													parts.getConditions()));
				} else {
					return NodeMatcher.children()
							.addPredicate(
									ElementPredicateCache.hasLocalName(parts.getLocalName()))
							.addPredicate(
									NodeMatcherCache.this.docFactory
											.getElementPredicateCache()
											.matchesXPathConditions(
													parts.getConditions()));
				}
			}

		};
		childrenMatcherCache = LazyMap.decorate(new HashMap(),
				childrenMatcherTransformer);
		// Assigned after the transformers are created; they read it only when a lookup first
		// builds a matcher, which happens after construction.
		this.docFactory = docFactory;
	}

	public NodeMatcher get(String xpath) {
		// Trimming before lookup makes " a" and "a" share one cache entry.
		xpath = xpath.trim();
		// ".//" never starts with "//", so the two prefixes cannot collide. Examples: "//a" goes
		// to the all-elements map, ".//a" to descendants, "*[@x]" to any-children and "a/b" to
		// children.
		if (xpath.startsWith("//")) {
			return (NodeMatcher) allElementsMatcherCache.get(xpath);
		} else if (xpath.startsWith(".//")) {
			return (NodeMatcher) descendantsMatcherCache.get(xpath);
		} else if (xpath.length() > 0 && xpath.charAt(0) == '*') {
			return (NodeMatcher) anyChildrenMatcherCache.get(xpath);
		} else {
			return (NodeMatcher) childrenMatcherCache.get(xpath);
		}
	}

}
