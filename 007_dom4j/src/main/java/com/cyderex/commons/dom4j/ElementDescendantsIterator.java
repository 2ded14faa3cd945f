/*
 * Lazily yields every descendant element of a starting element, but not the start itself, in
 * depth-first document order. It keeps a stack of node iterators with the innermost open element
 * on top; a null predicate accepts all.
 */
package com.cyderex.commons.dom4j;

import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;

import java.util.Iterator;
import java.util.Stack;

import org.dom4j.Element;
import org.dom4j.Node;

final class ElementDescendantsIterator extends AbstractIterator<Element> {

	private final Stack<Iterator<?>> stack = new Stack<Iterator<?>>();

	private final Predicate<Element> predicate;

	public ElementDescendantsIterator(Element elem, Predicate<Element> predicate) {
		this.predicate = predicate;
		this.stack.push(elem.nodeIterator());
	}

	@Override
	protected Element computeNext() {
		while (true) {
			if (stack.isEmpty()) {
				endOfData();
				return null;
			}
			Iterator<?> topIterator = stack.peek();
			if (topIterator.hasNext()) {
				Node n = (Node) topIterator.next();
				if (n instanceof Element) {
					Element e = (Element) n;
					// Pushed before the predicate test, so the descendants of a rejected element
					// are still visited.
					stack.push(e.nodeIterator());
					if (predicate == null || predicate.apply(e)) {
						return e;
					}
				}
			} else {
				stack.pop();
			}
		}
	}
}
