/*
 * Answers valueOf, selectSingleNode and selectNodes for an element by turning each XPath string
 * into a cheaper cached evaluator, and uses a real dom4j XPath only when the expression is too
 * complex for that. Each loading cache is keyed by the exact expression text, so every distinct
 * string is parsed once and its result is then shared by all later calls. getMatcherForElement
 * trims the expression and chooses a cache by its leading "//", ".//" or "*". The loaders split
 * the rest with XPathParts and build a NodeMatcher from name and condition predicates. Namespace
 * prefixes resolve through the factory's XPath namespace map.
 */
package com.cyderex.commons.dom4j;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom.NodeMatcher;
import com.cyderex.commons.dom.XPathParts;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;

final class FastAccessor {

	/**
	 * The cache fields below are initialised before the constructor body assigns this field, which
	 * is harmless only because the loaders read it lazily, on first lookup.
	 */
	private final FastDocumentFactory docFactory;

	FastAccessor(FastDocumentFactory docFactory) {
		this.docFactory = docFactory;
	}
	
	private final LoadingCache<String, ValueOfProvider> valueOfCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<String, ValueOfProvider>() {

				@Override
				public ValueOfProvider load(String xpath) {
					if (xpath.length() > 0 && xpath.charAt(0) == '@') {
						final String name = xpath.substring(1);
						// Splits only the part after '@', so the token count tells a plain name
						// (1) from prefix:name (2); any other count skips the fast paths.
						final List<String> tokens = Lists.newArrayList(Splitter.on(':').split(name));
						if (tokens.size() == 1) {
							if (Elements.isPrefixOrName(name)) {
								// Local attribute 
								return new LocalAttributeProvider(name);
							}
						} else if (tokens.size() == 2 && 
								Elements.isPrefixOrName(tokens.get(0)) && 
								Elements.isPrefixOrName(tokens.get(1))) {
							// Possible qualified attribute
							Map<?, ?> namespaceURIs = docFactory.getXPathNamespaceURIs();
							// A prefix missing from the factory map gives null here, and the
							// expression then falls through to the XPath fallback.
							String namespaceURI = (String) namespaceURIs.get(tokens.get(0));
							if (namespaceURI != null) {
								return new QualifiedAttributeProvider(tokens.get(1), namespaceURI);
							}
						}
					}

					// Complex case falls back to an xpath query
					return new XPathValueOfProvider(xpath);
				}
				
			});
	
	private final LoadingCache<String, NodeMatcher>	allElementsMatcherCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<String, NodeMatcher>() {

				@Override
				public NodeMatcher load(String xpath) {
					// substring(2) cannot fail because getMatcherForElement routes only strings
					// that start with "//" here; the complex fallback still compiles the whole
					// original expression.
					XPathParts parts = new XPathParts(docFactory, xpath.substring(2));
					if (parts.isComplex()) {
						return NodeMatcher.forXPath(getXPath(xpath));
					}
					if (parts.isStar()) {
						return NodeMatcher.allElements().addPredicate(matchesXPathConditions(parts.getConditions()));						 
					} else if (parts.getNamespaceURI() != null) {
						return NodeMatcher.allElements()
								.addPredicate(ElementPredicates.hasQualifiedName(parts.getLocalName(), parts.getNamespaceURI()))
								.addPredicate(matchesXPathConditions(parts.getConditions()));
					} else {
						return NodeMatcher.allElements()
								.addPredicate(ElementPredicates.hasLocalName(parts.getLocalName()))
								.addPredicate(matchesXPathConditions(parts.getConditions()));
					}
				}				
				
			});

	/**
	 * Same construction as the "//" cache, but built on a descendants matcher and stripping the
	 * three characters of ".//".
	 */
	private final LoadingCache<String, NodeMatcher>	descendantsMatcherCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<String, NodeMatcher>() {

				@Override
				public NodeMatcher load(String xpath) {
					XPathParts parts = new XPathParts(docFactory, xpath.substring(3));
					if (parts.isComplex()) {
						return NodeMatcher.forXPath(getXPath(xpath));
					}
					if (parts.isStar()) {
						return NodeMatcher.descendants().addPredicate(matchesXPathConditions(parts.getConditions()));						
					} else if (parts.getNamespaceURI() != null) {
						return NodeMatcher.descendants()
								.addPredicate(ElementPredicates.hasQualifiedName(parts.getLocalName(), parts.getNamespaceURI()))
								.addPredicate(matchesXPathConditions(parts.getConditions()));
					} else {
						return NodeMatcher.descendants()
								.addPredicate(ElementPredicates.hasLocalName(parts.getLocalName()))
								.addPredicate(matchesXPathConditions(parts.getConditions()));
					}
				}				
				
			});

	/**
	 * For expressions starting with '*', only a star step, with or without conditions, gets the
	 * fast children matcher; any other non-complex form is also evaluated as a full XPath.
	 */
	private final LoadingCache<String, NodeMatcher>	anyChildrenMatcherCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<String, NodeMatcher>() {

				@Override
				public NodeMatcher load(String xpath) {
					XPathParts parts = new XPathParts(docFactory, xpath);
					if (parts.isComplex()) {
						return NodeMatcher.forXPath(getXPath(xpath));
					}
					if (parts.isStar()) {
						return NodeMatcher.children().addPredicate(matchesXPathConditions(parts.getConditions()));						
					} else {
						return NodeMatcher.forXPath(getXPath(xpath));
					}
				}				
				
			});

	/**
	 * Default route for relative steps: "item" matches children by local name, and "p:item" with a
	 * mapped prefix matches by local name plus namespace URI.
	 */
	private final LoadingCache<String, NodeMatcher>	childrenMatcherCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<String, NodeMatcher>() {

				@Override
				public NodeMatcher load(String xpath) {
					XPathParts parts = new XPathParts(docFactory, xpath);
					if (parts.isComplex()) {
						return NodeMatcher.forXPath(getXPath(xpath));
					}
					if (parts.isStar()) {
						return NodeMatcher.children().addPredicate(matchesXPathConditions(parts.getConditions()));						
					} else if (parts.getNamespaceURI() != null) {
						return NodeMatcher.children()
								.addPredicate(ElementPredicates.hasQualifiedName(parts.getLocalName(), parts.getNamespaceURI()))
								.addPredicate(matchesXPathConditions(parts.getConditions()));
					} else {
						return NodeMatcher.children()
								.addPredicate(ElementPredicates.hasLocalName(parts.getLocalName()))
								.addPredicate(matchesXPathConditions(parts.getConditions()));
					}
				}				
				
			});

	/**
	 * Each expression is compiled through the factory only once and the XPath object is reused,
	 * both by the complex fallbacks and by XPathValueOfProvider.
	 */
	private final LoadingCache<String, XPath> xpathCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<String, XPath>() {

				@Override
				public XPath load(String input) throws Exception {
					return docFactory.createXPath(input);
				}
				
			});
	
	/**
	 * Keyed by condition text, so identical conditions appearing in different expressions share
	 * one predicate instance.
	 */
	private final LoadingCache<String, Predicate<Element>> xpathConditionsPredicateCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<String, Predicate<Element>>() {

				@Override
				public Predicate<Element> load(String input) throws Exception {
					return new ElementPredicates.XPathConditionsPredicate(docFactory, input);
				}
				
			});

	public String valueOf(Element elem, String xpath) {
		return valueOfCache.getUnchecked(xpath).get(elem);		
	}

	public Node selectSingleNode(Element elem, String xpath) {
		return getMatcherForElement(xpath).selectFirst(elem);
	}

	public List<Node> selectNodes(Element elem, String xpath) {
		// The filter keeps only Node results from the matcher's iterator and copies them into a
		// new list.
		return Lists.newArrayList(Iterators.filter(getMatcherForElement(xpath).select(elem), Node.class));
	}

	public XPath getXPath(String expr) {
		return xpathCache.getUnchecked(expr);
	}

	private NodeMatcher getMatcherForElement(String xpath) {
		// Trimming first lets whitespace variants share one cache entry and lets the prefix tests
		// see the first real character; an empty string ends up in the children cache.
		xpath = xpath.trim();
		if (xpath.startsWith("//")) {
			return allElementsMatcherCache.getUnchecked(xpath);
		} else if (xpath.startsWith(".//")) {
			return descendantsMatcherCache.getUnchecked(xpath);
		} else if (xpath.length() > 0 && xpath.charAt(0) =='*') {
			return anyChildrenMatcherCache.getUnchecked(xpath);
		} else {
			return childrenMatcherCache.getUnchecked(xpath);
		}
	}

	/**
	 * Guava caches reject null keys, so a missing condition becomes an always-true predicate,
	 * which lets the loaders add a condition predicate unconditionally.
	 */
	private Predicate<Element> matchesXPathConditions(String conditions) {
		if (conditions == null) {
			return Predicates.alwaysTrue();
		}
		return xpathConditionsPredicateCache.getUnchecked(conditions);
	}

	/**
	 * One provider is cached per expression and shared by every element it is applied to, so
	 * implementations must not keep per-element state.
	 */
	private abstract static class ValueOfProvider {
		
		abstract public String get(Element elem);
		
	}

	private static class LocalAttributeProvider extends ValueOfProvider {

		private final QName qName;
		
		public LocalAttributeProvider(String localName) {
			// An unprefixed XPath attribute name has no namespace, so "@id" does not match an
			// attribute that has a namespace.
			this.qName = QName.get(localName, Namespace.NO_NAMESPACE);
		}

		@Override
		public String get(Element elem) {
			// A missing attribute yields "" rather than null, which is the XPath string value of
			// an empty node-set.
			return elem.attributeValue(qName, "");
		}
		
	}
	
	private static class QualifiedAttributeProvider extends ValueOfProvider {

		private final QName qName;
		
		public QualifiedAttributeProvider(String localName, String namespaceURI) {
			this.qName = QName.get(localName, Namespace.get(namespaceURI));
		}

		@Override
		public String get(Element elem) {
			return elem.attributeValue(qName, "");
		}
		
	}
	
	/**
	 * Non-static so that it can compile its expression through the outer getXPath and share the
	 * XPath cache.
	 */
	private class XPathValueOfProvider extends ValueOfProvider {
		
		private final XPath xpath;
		
		public XPathValueOfProvider(String expr) {
			this.xpath = getXPath(expr);			
		}

		@Override
		public String get(Element elem) {
			return xpath.valueOf(elem);
		}
		
	}
	
}
