/*
 * Supplies reusable element predicates that match by qualified name, by local name, or by XPath
 * conditions tested against the element itself. Name predicates live in two static maps shared by
 * every factory. Condition predicates live in a per-instance map tied to one FastDocumentFactory.
 * Each map is a LazyMap: the first lookup of a key builds the predicate through its Transformer
 * and stores it, and later lookups return that same instance.
 */
package com.cyderex.dom4j;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.XPath;

final class ElementPredicateCache {

	/**
	 * Keyed by QName and shared across all factories, so it is wrapped with
	 * Collections.synchronizedMap.
	 */
	private static final Map HAS_QUALIFIED_NAME_CACHE;
	private static final Map HAS_LOCAL_NAME_CACHE;

	private static class QualifiedNamePredicate implements Predicate {

		private QName qName;

		public QualifiedNamePredicate(QName qName) {
			this.qName = qName;
		}

		public boolean evaluate(Object input) {
			// The input is cast to Element, so passing any other object throws ClassCastException.
			return qName.equals(((Element) input).getQName());
		}

		public int hashCode() {
			return qName.hashCode();
		}

		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof QualifiedNamePredicate) {
				return qName.equals(((QualifiedNamePredicate) obj).qName);
			}
			return false;
		}

		public String toString() {
			return new StringBuffer("HasQualifiedName(").append(qName).append(
					")").toString();
		}

	}

	private static class LocalNamePredicate implements Predicate {

		private String name;

		public LocalNamePredicate(String name) {
			this.name = name;
		}

		public boolean evaluate(Object input) {
			return name.equals(((Element) input).getName());
		}

		public int hashCode() {
			return name.hashCode();
		}

		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof LocalNamePredicate) {
				return name.equals(((LocalNamePredicate) obj).name);
			}
			return false;
		}

		public String toString() {
			return new StringBuffer("HasLocalName(").append(name).append(")")
					.toString();
		}

	}

	private static class XPathConditionsPredicate implements Predicate {

		private String conditions;
		private XPath xpath;

		public XPathConditionsPredicate(String conditions,
				FastDocumentFactory docFactory) {
			this.conditions = conditions;
			// Prefixing "self::*" makes the conditions test the input element itself; for example,
			// conditions "[@id='a']" become "self::*[@id='a']".
			this.xpath = docFactory.createXPath(new StringBuffer("self::*")
					.append(conditions).toString());
		}

		public boolean evaluate(Object input) {
			// True only when the expression selects a node with the input as context, meaning the
			// element satisfies the conditions.
			if (xpath.selectSingleNode(input) != null) {
				return true;
			}
			return false;
		}

		public int hashCode() {
			// Hashing and equality use only the condition string, not the XPath object.
			return conditions.hashCode();
		}

		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof XPathConditionsPredicate) {
				return conditions.equals(((XPathConditionsPredicate) obj).conditions);
			}
			return false;
		}

		public String toString() {
			return new StringBuffer("XPathConditions(").append(conditions).append(")")
					.toString();
		}

	}

	static {
		Transformer qualifiedNameTransformer = new Transformer() {

			public Object transform(Object input) {
				return new QualifiedNamePredicate((QName) input);
			}

		};
		HAS_QUALIFIED_NAME_CACHE = Collections.synchronizedMap(LazyMap.decorate(new HashMap(),
				qualifiedNameTransformer));
		Transformer localNameTransformer = new Transformer() {

			public Object transform(Object input) {
				return new LocalNamePredicate((String) input);
			}

		};
		HAS_LOCAL_NAME_CACHE = Collections.synchronizedMap(LazyMap.decorate(new HashMap(), localNameTransformer));
	}

	private Map xpathConditions;
	private FastDocumentFactory docFactory;

	@SuppressWarnings("unchecked")
	public ElementPredicateCache(FastDocumentFactory docFactory) {
		Transformer xpathConditionsTransformer = new Transformer() {

			public Object transform(Object input) {
				// docFactory is read only when a predicate is first built, which happens on a
				// later lookup, so assigning the field after this transformer is created is
				// enough.
				return new XPathConditionsPredicate((String) input,
						ElementPredicateCache.this.docFactory);
			}

		};
		xpathConditions = LazyMap.decorate(new HashMap(), xpathConditionsTransformer);
		this.docFactory = docFactory;
	}

	public static final Predicate hasQualifiedName(String localName,
			String namespaceURI) {
		// Passes a null prefix, so the cache key carries only the local name and namespace URI.
		return (Predicate) HAS_QUALIFIED_NAME_CACHE.get(QName.get(localName, (String) null,
				namespaceURI));
	}

	public static final Predicate hasQualifiedName(QName qName) {
		return (Predicate) HAS_QUALIFIED_NAME_CACHE.get(qName);
	}

	public static final Predicate hasLocalName(String localName) {
		return (Predicate) HAS_LOCAL_NAME_CACHE.get(localName);
	}

	public final Predicate matchesXPathConditions(String conditions) {
		// A null condition string yields an always-true predicate that is not cached, so callers
		// can add the result unconditionally.
		if (conditions == null) {
			return PredicateUtils.truePredicate();
		}
		return (Predicate) xpathConditions.get(conditions);
	}

}
