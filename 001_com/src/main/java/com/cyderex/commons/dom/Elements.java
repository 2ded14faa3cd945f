/*
 * Evaluates simple XPath expressions relative to an element without full XPath evaluation wherever
 * the form allows. Four caches, keyed by the expression string, map each "//", ".//", "*" or plain
 * child expression to a NodeMatcher. Where the step is simple, the matcher combines an axis with
 * ElementPredicates name and condition filters. Expressions that XPathParts reports as complex go
 * to NodeMatcher.forXPath. valueOf uses a fifth cache, which maps "@name" and "@prefix:name" to
 * direct attribute reads and sends everything else to compiled XPath.
 */
package com.cyderex.commons.dom;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.lang.CharSet;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;

/**
 * Element lookups that avoid full XPath evaluation for simple expressions.
 */
public class Elements {

	/**
	 * The set covers only ASCII letters, digits, '-' and '_'. Names containing '.' or non-ASCII
	 * letters are therefore evaluated as XPath.
	 */
	private static final CharSet PREFIX_OR_NAME_CHAR_SET = CharSet.getInstance("-_a-zA-Z0-9");

	private static final Map VALUE_OF_CACHE = LazyMap.decorate(Collections.synchronizedMap(new HashMap()), new Transformer() {

		public Object transform(Object input) {
			String xpath = (String) input;
			if (xpath.startsWith("@")) {
				String name = xpath.substring(1);
				// splitPreserveAllTokens keeps empty tokens. "@:a" gives ["", "a"], which
				// isPrefixOrName rejects, and "@a:b:c" gives three tokens, so both fall through to
				// XPathValueOfProvider.
				String[] tokens = StringUtils.splitPreserveAllTokens(name, ':');
				if (tokens.length == 1) {
					if (isPrefixOrName(name)) {
						return new LocalAttributeProvider(name);
					}
				} else if (tokens.length == 2 && isPrefixOrName(tokens[0]) && isPrefixOrName(tokens[1])) {
					Map namespaceURIs = FastDocumentFactory.getInstance().getXPathNamespaceURIs();
					if (namespaceURIs != null) {
						String namespaceURI = (String) namespaceURIs.get(tokens[0]);
						// An unregistered prefix does not fail here; it falls through to the XPath
						// provider below.
						if (namespaceURI != null) {
							return new QualifiedAttributeProvider(tokens[1], namespaceURI);
						}
					}
				}
			}
			return new XPathValueOfProvider(xpath);
		}

	});

	private static final Map ALL_ELEMENTS_MATCHER_CACHE = LazyMap.decorate(Collections.synchronizedMap(new HashMap()), new Transformer() {
		public Object transform(Object input) {
			String xpath = (String) input;
			// The leading "//" is stripped so XPathParts sees only the step. For example,
			// "//item[@a]" becomes "item[@a]".
			XPathParts parts = new XPathParts(xpath.substring(2));
			if (parts.isComplex()) {
				return NodeMatcher.forXPath(xpath);
			}
			// A "*" step matches any element and is filtered only by its conditions. Null
			// conditions give an always-true predicate.
			if (parts.isStar()) {
				return NodeMatcher.allElements().addPredicate(
						ElementPredicates.matchesXPathConditions(parts.getConditions()));
			}
			// A step with a namespace URI is matched by QName. Otherwise it is matched by local
			// name only, as at the line below.
			if (parts.getNamespaceURI() != null) {
				return NodeMatcher.allElements().addPredicate(
						ElementPredicates.hasQualifiedName(parts.getLocalName(), parts.getNamespaceURI()))
						.addPredicate(ElementPredicates.matchesXPathConditions(parts.getConditions()));
			}
			return NodeMatcher.allElements().addPredicate(ElementPredicates.hasLocalName(parts.getLocalName()))
					.addPredicate(ElementPredicates.matchesXPathConditions(parts.getConditions()));
		}
	});

	private static final Map DESCENDANTS_MATCHER_CACHE = LazyMap.decorate(Collections.synchronizedMap(new HashMap()), new Transformer() {
		public Object transform(Object input) {
			String xpath = (String) input;
			// Strips ".//" and then picks a predicate as the "//" cache does, but the matcher
			// starts from NodeMatcher.descendants().
			XPathParts parts = new XPathParts(xpath.substring(3));
			if (parts.isComplex()) {
				return NodeMatcher.forXPath(xpath);
			}
			if (parts.isStar()) {
				return NodeMatcher.descendants().addPredicate(
						ElementPredicates.matchesXPathConditions(parts.getConditions()));
			}
			if (parts.getNamespaceURI() != null) {
				return NodeMatcher.descendants()
						.addPredicate(ElementPredicates.hasQualifiedName(parts.getLocalName(), parts.getNamespaceURI()))
						.addPredicate(ElementPredicates.matchesXPathConditions(parts.getConditions()));
			}
			return NodeMatcher.descendants().addPredicate(ElementPredicates.hasLocalName(parts.getLocalName()))
					.addPredicate(ElementPredicates.matchesXPathConditions(parts.getConditions()));
		}
	});

	private static final Map ANY_CHILDREN_MATCHER_CACHE = LazyMap.decorate(Collections.synchronizedMap(new HashMap()), new Transformer() {
		public Object transform(Object input) {
			String xpath = (String) input;
			// Only a simple "*" step gets the fast children matcher. Every other expression that
			// starts with "*" goes to NodeMatcher.forXPath, just as complex ones do.
			XPathParts parts = new XPathParts(xpath);
			if (parts.isComplex()) {
				return NodeMatcher.forXPath(xpath);
			}
			if (parts.isStar()) {
				return NodeMatcher.children().addPredicate(
						ElementPredicates.matchesXPathConditions(parts.getConditions()));
			}
			return NodeMatcher.forXPath(xpath);
		}
	});

	private static final Map CHILDREN_MATCHER_CACHE = LazyMap.decorate(Collections.synchronizedMap(new HashMap()), new Transformer() {
		public Object transform(Object input) {
			String xpath = (String) input;
			// The whole expression is the step here, for example "item" or "item[@x]".
			XPathParts parts = new XPathParts(xpath);
			if (parts.isComplex()) {
				return NodeMatcher.forXPath(xpath);
			}
			if (parts.isStar()) {
				return NodeMatcher.children().addPredicate(
						ElementPredicates.matchesXPathConditions(parts.getConditions()));
			}
			if (parts.getNamespaceURI() != null) {
				return NodeMatcher.children()
						.addPredicate(ElementPredicates.hasQualifiedName(parts.getLocalName(), parts.getNamespaceURI()))
						.addPredicate(ElementPredicates.matchesXPathConditions(parts.getConditions()));
			}
			return NodeMatcher.children().addPredicate(ElementPredicates.hasLocalName(parts.getLocalName()))
					.addPredicate(ElementPredicates.matchesXPathConditions(parts.getConditions()));
		}
	});

	private Elements() {
	}

	public static String valueOf(Element elem, String xpath) {
		// On the attribute fast paths a missing attribute yields "", because attributeValue is
		// given "" as its default.
		return ((ValueOfProvider) VALUE_OF_CACHE.get(xpath)).get(elem);
	}

	public static Node selectSingleNode(Element elem, String xpath) {
		return getMatcherForElement(xpath).selectFirst(elem);
	}
	
	public static List selectNodes(Element elem, String xpath) {
		// IteratorUtils.toList drains the matcher's iterator into a new list.
		return IteratorUtils.toList(getMatcherForElement(xpath).select(elem));
	}

	private static NodeMatcher getMatcherForElement(String xpath) {
		// Trimming runs before both the prefix tests and the cache lookup, so " //a" and "//a"
		// share one matcher. ".//" never starts with "//", so the order of the tests cannot
		// misroute it.
		xpath = xpath.trim();
		if (xpath.startsWith("//")) {
			return (NodeMatcher) ALL_ELEMENTS_MATCHER_CACHE.get(xpath);
		} else if (xpath.startsWith(".//")) {
			return (NodeMatcher) DESCENDANTS_MATCHER_CACHE.get(xpath);
		} else if (xpath.startsWith("*")) {
			return (NodeMatcher) ANY_CHILDREN_MATCHER_CACHE.get(xpath);
		} else {
			return (NodeMatcher) CHILDREN_MATCHER_CACHE.get(xpath);
		}
	}

	/**
	 * Tells whether the string is a non-empty run of letters, digits, '-' and
	 * '_'.
	 */
	public static final boolean isPrefixOrName(String s) {
		int n = s.length();
		// An empty string is rejected explicitly, because the loop alone would accept it.
		if (n == 0) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			if (!PREFIX_OR_NAME_CHAR_SET.contains(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static abstract class ValueOfProvider {
		public abstract String get(Element elem);
	}

	private static class LocalAttributeProvider extends ValueOfProvider {

		private QName qName;

		public LocalAttributeProvider(String localName) {
			// Only attributes with no namespace match. "@name" does not read a namespaced
			// attribute that has the same local name.
			qName = QName.get(localName, Namespace.NO_NAMESPACE);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.cyderex.commons.dom.Elements.ValueOfProvider#get(org.dom4j.Element
		 * )
		 */
		public String get(Element elem) {
			return elem.attributeValue(qName, "");
		}

	}

	private static class QualifiedAttributeProvider extends ValueOfProvider {

		private QName qName;

		public QualifiedAttributeProvider(String localName, String namespaceURI) {
			// The prefix is dropped, so the attribute is found by namespace URI and local name
			// whatever prefix the document uses.
			qName = QName.get(localName, Namespace.get(namespaceURI));
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.cyderex.commons.dom.Elements.ValueOfProvider#get(org.dom4j.Element
		 * )
		 */
		public String get(Element elem) {
			return elem.attributeValue(qName, "");
		}

	}

	private static class XPathValueOfProvider extends ValueOfProvider {

		private XPath xpath;

		public XPathValueOfProvider(String expr) {
			// The XPath object is obtained once, when the cache creates the provider, and reused
			// for every element passed to get().
			xpath = XPaths.getXPath(expr);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.cyderex.commons.dom.Elements.ValueOfProvider#get(org.dom4j.Element
		 * )
		 */
		public String get(Element elem) {
			// Returns the string value of the expression's result, evaluated with elem as the
			// context node.
			return xpath.valueOf(elem);
		}

	}

}
