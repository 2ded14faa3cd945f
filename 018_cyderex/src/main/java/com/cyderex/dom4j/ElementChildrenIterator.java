package com.cyderex.dom4j;

import com.cyderex.commons.dom.AbstractIterator;

import java.util.Iterator;

import org.apache.commons.collections.Predicate;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Iterates over the direct child elements of an element in document order. Text, comments and
 * other non-element nodes are never returned.
 */
final class ElementChildrenIterator extends AbstractIterator {

	private Predicate predicate;
	private Iterator nodeIterator;

	/**
	 * Create a new children iterator
	 * 
	 * @param elem
	 *            the element to start iteration from
	 * @param predicate
	 *            criteria to test direct child elements extracted by this
	 *            iterator, or null to accept all of them
	 */
	public ElementChildrenIterator(Element elem, Predicate predicate) {
		this.predicate = predicate;
		this.nodeIterator = elem.nodeIterator();
	}

	protected Object computeNext() {
		while (true) {
			if (!nodeIterator.hasNext()) {
				endOfData();
				return null;
			}
			Node next = (Node) nodeIterator.next();
			// Only elements
			if (!(next instanceof Element)) {
				continue;
			}
			// A null predicate accepts every child element.
			if (predicate == null || predicate.evaluate(next)) {
				return next;
			}
		}
	}

}
