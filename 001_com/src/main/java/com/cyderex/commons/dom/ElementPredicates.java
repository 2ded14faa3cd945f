/*
 * Supplies element predicates from three caches. One is keyed by local name, one by QName and one
 * by an XPath conditions string. Each cache builds a predicate the first time its key is requested
 * and returns that same instance afterwards. Name predicates compare element names; the conditions
 * predicate runs the XPath "self::*" plus the conditions against the element. Each predicate's
 * equals and hashCode depend only on its key, so two predicates built from equal keys are
 * interchangeable.
 */
package com.cyderex.commons.dom;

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

/**
 * Cached predicates that test elements by name or by XPath conditions.
 */
public class ElementPredicates {

	/**
	 * LazyMap runs the transformer and stores the result the first time get() sees a key. A
	 * conditions string is therefore compiled only once. The synchronized wrapper covers that
	 * creation step as well, because it wraps the LazyMap.
	 */
	private static final Map XPATH_CONDITIONS = Collections.synchronizedMap(LazyMap.decorate(new HashMap(), new Transformer() {
		public Object transform(Object input) {
			return new XPathConditionsPredicate((String) input);
		}
	}));

	private static final Map HAS_QUALIFIED_NAME_CACHE = Collections.synchronizedMap(LazyMap.decorate(new HashMap(), new Transformer() {
		public Object transform(Object input) {
			return new QualifiedNamePredicate((QName) input);
		}
	}));

	private static final Map HAS_LOCAL_NAME_CACHE = Collections.synchronizedMap(LazyMap.decorate(new HashMap(), new Transformer() {
		public Object transform(Object input) {
			return new LocalNamePredicate((String) input);
		}
	}));

	public static final Predicate hasQualifiedName(String localName, String namespaceURI) {
		// The prefix is passed as null, so the cache key is built from the local name and the
		// namespace URI.
		return (Predicate) HAS_QUALIFIED_NAME_CACHE.get(QName.get(localName, (String) null, namespaceURI));
	}

	public static final Predicate hasQualifiedName(QName qName) {
		return (Predicate) HAS_QUALIFIED_NAME_CACHE.get(qName);
	}

	public static final Predicate hasLocalName(String localName) {
		return (Predicate) HAS_LOCAL_NAME_CACHE.get(localName);
	}

	public static final Predicate matchesXPathConditions(String conditions) {
		// A null conditions string returns an always-true predicate and never reaches the cache.
		// This is what lets callers pass along conditions that may be absent.
		if (conditions == null) {
			return PredicateUtils.truePredicate();
		}
		return (Predicate) XPATH_CONDITIONS.get(conditions);
	}

	private static class LocalNamePredicate implements Predicate {

		private String name;

		public LocalNamePredicate(String name) {
			this.name = name;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.apache.commons.collections.Predicate#evaluate(java.lang.Object
		 * )
		 */
		public boolean evaluate(Object input) {
			// Only the local name is compared, so same-named elements match whatever their
			// namespace. The input must be an Element, or the cast throws.
			return name.equals(((Element) input).getName());
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			// Hashing on the name alone matches equals below, so predicates for the same name
			// collapse in sets and map keys.
			return name.hashCode();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			if (obj instanceof LocalNamePredicate) {
				return name.equals(((LocalNamePredicate) obj).name);
			}
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return new StringBuffer("HasLocalName(").append(name).append(")").toString();
		}

	}

	private static class QualifiedNamePredicate implements Predicate {

		private QName qName;

		public QualifiedNamePredicate(QName qName) {
			this.qName = qName;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.apache.commons.collections.Predicate#evaluate(java.lang.Object
		 * )
		 */
		public boolean evaluate(Object input) {
			// Unlike LocalNamePredicate, this comparison takes the element's namespace into
			// account.
			return qName.equals(((Element) input).getQName());
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			return qName.hashCode();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			if (obj instanceof QualifiedNamePredicate) {
				return qName.equals(((QualifiedNamePredicate) obj).qName);
			}
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return new StringBuffer("HasQualifiedName(").append(qName).append(")").toString();
		}

	}

	private static class XPathConditionsPredicate implements Predicate {

		private String conditions;

		private XPath xpath;

		public XPathConditionsPredicate(String conditions) {
			this.conditions = conditions;
			// The "self::*" prefix makes the conditions apply to the evaluated element itself. For
			// example, conditions "[@x]" become "self::*[@x]", which matches an element that has
			// an x attribute. The XPath is built through FastDocumentFactory, which shares the
			// default factory's namespace prefix map.
			this.xpath = FastDocumentFactory.getInstance().createXPath(
					new StringBuffer("self::*").append(conditions).toString());
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.apache.commons.collections.Predicate#evaluate(java.lang.Object
		 * )
		 */
		public boolean evaluate(Object input) {
			// The self step selects either the input itself or nothing. A non-null result
			// therefore means the input is an element that satisfies the conditions.
			if (xpath.selectSingleNode(input) != null) {
				return true;
			}
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			// Hashing on the raw conditions string means "[@a]" and "[ @a ]" count as different
			// predicates even though they mean the same thing.
			return conditions.hashCode();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			if (obj instanceof XPathConditionsPredicate) {
				return conditions.equals(((XPathConditionsPredicate) obj).conditions);
			}
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return new StringBuffer("XPathConditions(").append(conditions).append(")").toString();
		}

	}

}
