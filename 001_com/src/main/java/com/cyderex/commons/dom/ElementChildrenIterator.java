/*
 * Yields the direct child elements of an element in document order. It skips non-element nodes and
 * any element that a non-null predicate rejects.
 */
package com.cyderex.commons.dom;

import java.util.Iterator;

import org.apache.commons.collections.Predicate;
import org.dom4j.Element;
import org.dom4j.Node;

final class ElementChildrenIterator extends AbstractIterator {

	private Predicate predicate;

	private Iterator nodeIterator;

	public ElementChildrenIterator(Element elem, Predicate predicate) {
		this.predicate = predicate;
		nodeIterator = elem.nodeIterator();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cyderex.commons.dom.AbstractIterator#computeNext()
	 */
	protected Object computeNext() {
		Node nextNode;
		// Loops until a node is an Element that passes the predicate, or until the nodes run out.
		// A null predicate accepts every element.
		do {
			if (!nodeIterator.hasNext()) {
				endOfData();
				return null;
			}
			nextNode = (Node) nodeIterator.next();
		} while (!(nextNode instanceof Element) || predicate != null
				&& !predicate.evaluate((Element) nextNode));
		return (Element) nextNode;
	}

}
