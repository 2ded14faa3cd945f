/*
 * Builds Guava predicates that match dom4j elements by local name, by qualified name, or by an
 * XPath condition evaluated on the element itself. Name predicates come from two unbounded loading
 * caches, so equal names yield the same predicate instance. Each of the three predicate classes
 * defines equals and hashCode on its name or condition text.
 */
package com.cyderex.commons.dom4j;

import com.google.common.base.Predicate;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.XPath;

public final class ElementPredicates {

	/**
	 * Compares only Element.getName, so elements with the same local name match whatever their
	 * namespace or prefix.
	 */
	private static class LocalNamePredicate implements Predicate<Element> {
		private final String name;

		public LocalNamePredicate(String name) {
			this.name = name;
		}

		@Override
		public boolean apply(Element input) {
			return name.equals(input.getName());
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof LocalNamePredicate) {
				return name.equals(((LocalNamePredicate) obj).name);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return new StringBuilder("HasLocalName(").append(name).append(")").toString();
		}

	}

	/**
	 * Matches when the element's QName equals the given one under QName.equals.
	 */
	private static class QualifiedNamePredicate implements Predicate<Element> {
		private final QName qName;

		public QualifiedNamePredicate(QName qName) {
			this.qName = qName;
		}

		@Override
		public boolean apply(Element input) {
			return qName.equals(input.getQName());
		}

		@Override
		public int hashCode() {
			return qName.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof QualifiedNamePredicate) {
				return qName.equals(((QualifiedNamePredicate) obj).qName);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return new StringBuilder("HasQualifiedName(").append(qName).append(")").toString();
		}

	}

	static class XPathConditionsPredicate implements Predicate<Element> {
		private final String conditions;
		private final XPath xpath;

		public XPathConditionsPredicate(FastDocumentFactory docFactory, String conditions) {
			this.conditions = conditions;
			// Compiled once here; apply reuses this compiled XPath for every element.
			this.xpath = docFactory
					.createXPath(new StringBuilder("self::*").append(conditions).toString());
		}

		@Override
		public boolean apply(Element input) {
			// True when the expression selects any node, which on the self axis can only be the
			// input element.
			if (xpath.selectSingleNode(input) != null) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Equality and hash use only the conditions text, so predicates built from different
			// factories with the same conditions are equal.
			return conditions.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof XPathConditionsPredicate) {
				return conditions.equals(((XPathConditionsPredicate) obj).conditions);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return new StringBuilder("XPathConditions(").append(conditions).append(")").toString();
		}

	}

	private static final LoadingCache<QName, Predicate<Element>> HAS_QUALIFIED_NAME_CACHE = CacheBuilder
			.newBuilder().build(new CacheLoader<QName, Predicate<Element>>() {

				@Override
				public Predicate<Element> load(QName input) throws Exception {
					return new QualifiedNamePredicate(input);
				}

			});

	private static final LoadingCache<String, Predicate<Element>> HAS_LOCAL_NAME_CACHE = CacheBuilder
			.newBuilder().build(new CacheLoader<String, Predicate<Element>>() {

				@Override
				public Predicate<Element> load(String input) throws Exception {
					return new LocalNamePredicate(input);
				}

			});

	public static final Predicate<Element> hasQualifiedName(String localName, String namespaceURI) {
		// No prefix is given, so the predicate is keyed by local name and namespace URI.
		return HAS_QUALIFIED_NAME_CACHE.getUnchecked(QName.get(localName, (String) null, namespaceURI));
	}

	public static final Predicate<Element> hasQualifiedName(QName qName) {
		return HAS_QUALIFIED_NAME_CACHE.getUnchecked(qName);
	}

	public static final Predicate<Element> hasLocalName(String localName) {
		return HAS_LOCAL_NAME_CACHE.getUnchecked(localName);
	}

}
