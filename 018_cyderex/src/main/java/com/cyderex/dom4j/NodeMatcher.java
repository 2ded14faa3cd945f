/*
 * Selects elements relative to a start element by pairing a traversal Strategy with a composite
 * predicate. The factory methods choose the traversal: the element itself, its descendants, its
 * direct children, the whole document from the root, or full XPath evaluation. addPredicate ANDs
 * more conditions onto the matcher in place and returns it, so a matcher is configured fluently
 * and then reused. select passes the composite predicate to the strategy on each call, and
 * selectFirst takes only the first result.
 */
package com.cyderex.dom4j;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.PredicateUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

final class NodeMatcher {

	private static interface Strategy {

		Iterator iterator(Element elem, Predicate predicate);
	}

	private static final Set COMPLEX_XPATHS = new HashSet();

	public static NodeMatcher forXPath(final String xpathExpr,
			final FastDocumentFactory docFactory) {
		COMPLEX_XPATHS.add(xpathExpr);
		return new NodeMatcher(new Strategy() {

			public Iterator iterator(Element elem, Predicate predicate) {
				// Evaluates the whole expression with the element as context, then
				// CollectionUtils.filter removes, in place, every node that fails the predicate.
				List elems = docFactory.createXPath(xpathExpr).selectNodes(elem);
				CollectionUtils.filter(elems, predicate);
				return elems.iterator();
			}

			public String toString() {
				return new StringBuffer("xpath(").append(xpathExpr).append(")")
						.toString();
			}
		});
	}

	public static NodeMatcher self() {
		return new NodeMatcher(new Strategy() {

			public Iterator iterator(Element elem, Predicate predicate) {
				return IteratorUtils.filteredIterator(
						IteratorUtils.singletonIterator(elem), predicate);
			}

			public String toString() {
				return "self";
			}
		});
	}

	public static NodeMatcher descendants() {
		return new NodeMatcher(new Strategy() {

			public Iterator iterator(Element elem, Predicate predicate) {
				return new ElementDescendantsIterator(elem, predicate);
			}

			public String toString() {
				return "descendants";
			}
		});
	}

	public static NodeMatcher children() {
		return new NodeMatcher(new Strategy() {

			public Iterator iterator(Element elem, Predicate predicate) {
				return new ElementChildrenIterator(elem, predicate);
			}

			public String toString() {
				return "children";
			}
		});
	}

	public static NodeMatcher allElements() {
		return new NodeMatcher(new Strategy() {

			public Iterator iterator(Element elem, Predicate predicate) {
				Document doc = elem.getDocument();
				// Works from the document root whatever the start element is, yielding the root
				// first and then its descendants; an element with no document selects nothing.
				if (doc != null) {
					Iterator rootIterator = self().addPredicate(predicate).select(
							doc.getRootElement());
					Iterator descendantsIterator = descendants()
							.addPredicate(predicate).select(doc.getRootElement());
					return IteratorUtils.chainedIterator(rootIterator,
							descendantsIterator);
				}
				return IteratorUtils.emptyIterator();
			}

			public String toString() {
				return "allElements";
			}
		});
	}

	private Strategy strategy;

	/**
	 * Starts as always-true, so a matcher with no added predicates accepts every element and
	 * strategies never receive a null predicate.
	 */
	private Predicate compositePredicate = PredicateUtils.truePredicate();

	private NodeMatcher(Strategy strategy) {
		this.strategy = strategy;
	}

	public final NodeMatcher addPredicate(Predicate predicate) {
		// Changes this matcher in place; a matcher held in a cache is shared, so adding a
		// predicate alters every later selection through it.
		compositePredicate = PredicateUtils.andPredicate(compositePredicate,
				predicate);
		return this;
	}

	public final Iterator select(Element elem) {
		checkNotNull(elem);
		return strategy.iterator(elem, compositePredicate);
	}

	public final Node selectFirst(Element elem) {
		Iterator iterator = select(elem);
		return iterator.hasNext() ? ((Node) iterator.next()) : null;
	}

	public static Object checkNotNull(Object reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}

}
