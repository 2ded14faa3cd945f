package com.cyderex.dom4j;

import com.cyderex.commons.dom.AbstractIterator;

import java.util.Iterator;
import java.util.Stack;

import org.apache.commons.collections.Predicate;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Depth-first, pre-order walk over all descendant elements, using a stack that holds one node
 * iterator per open level. The starting element is not returned.
 */
final class ElementDescendantsIterator extends AbstractIterator {

	private Predicate predicate;
	private Stack stack = new Stack();

	/**
	 * Create a new descendants iterator
	 * 
	 * @param elem
	 *            the element to start iteration from
	 * @param predicate
	 *            criteria to test each descendant extracted by this iterator,
	 *            or null to accept all of them
	 */
	public ElementDescendantsIterator(Element elem, Predicate predicate) {
		this.predicate = predicate;
		stack.push(elem.nodeIterator());
	}

	protected Object computeNext() {
		while (true) {
			if (stack.isEmpty()) {
				endOfData();
				return null;
			}
			Iterator topIterator = (Iterator) stack.peek();
			if (!topIterator.hasNext()) {
				// This level is exhausted, so drop it and resume with the parent's siblings.
				stack.pop();
				continue;
			}
			Node next = (Node) topIterator.next();
			// Only elements
			if (!(next instanceof Element)) {
				continue;
			}
			Element elem = (Element) next;
			// The children are pushed before the predicate test, so subtrees of rejected elements
			// are still searched.
			stack.push(elem.nodeIterator());
			if (predicate == null || predicate.evaluate(elem)) {
				return elem;
			}
		}
	}

}
