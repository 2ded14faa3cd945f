/*
 * Lazily yields the direct child elements of one element in document order, skipping text,
 * comments and other non-element nodes as well as any element the predicate rejects; a null
 * predicate accepts every child element, and grandchildren are never visited.
 */
package com.cyderex.commons.dom4j;

import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Node;

final class ElementChildrenIterator extends AbstractIterator<Element> {

	private final Predicate<Element> predicate;

	private final Iterator<?> nodeIterator;

	public ElementChildrenIterator(Element elem, Predicate<Element> predicate) {
		this.predicate = predicate;
		this.nodeIterator = elem.nodeIterator();
	}

	@Override
	protected Element computeNext() {
		while (true) {
			if (!nodeIterator.hasNext()) {
				endOfData();
				return null;
			} else {
				Node n = (Node) nodeIterator.next();
				if (n instanceof Element) {
					if (predicate == null || predicate.apply((Element) n)) {
						return (Element) n;
					}
				}
			}
		}
	}
}
