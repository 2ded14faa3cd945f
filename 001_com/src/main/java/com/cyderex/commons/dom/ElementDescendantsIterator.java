/*
 * Yields every descendant element of an element in depth-first pre-order, excluding the element
 * itself. The stack holds one child-node iterator for each open level of the tree.
 */
package com.cyderex.commons.dom;

import java.util.Iterator;
import java.util.Stack;

import org.apache.commons.collections.Predicate;
import org.dom4j.Element;
import org.dom4j.Node;

final class ElementDescendantsIterator extends AbstractIterator {

	private Stack stack = new Stack();

	private Predicate predicate;

	public ElementDescendantsIterator(Element elem, Predicate predicate) {
		this.predicate = predicate;
		stack.push(elem.nodeIterator());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cyderex.commons.dom.AbstractIterator#computeNext()
	 */
	protected Object computeNext() {
		while (true) {
			if (stack.isEmpty()) {
				endOfData();
				return null;
			}
			Iterator topIterator = (Iterator) stack.peek();
			Element elem;
			if (topIterator.hasNext()) {
				Node node = (Node) topIterator.next();
				if (node instanceof Element) {
					elem = (Element) node;
				} else {
					continue;
				}
			} else {
				// This level is exhausted. Popping it resumes the parent level, just after the
				// element whose children were just finished.
				stack.pop();
				continue;
			}
			// The children are pushed before the predicate test, so the descendants of a rejected
			// element are still visited. They are returned next, before that element's siblings.
			stack.push(elem.nodeIterator());
			if (predicate != null && !predicate.evaluate(elem)) {
				continue;
			}
			return elem;
		}
	}

}
