package com.cyderex.dom4j;

import com.cyderex.commons.dom.AbstractIterator;

import org.apache.commons.collections.Predicate;
import org.dom4j.Element;

/**
 * Iterates over the ancestors of an element, nearest parent first, skipping those the predicate
 * rejects; the starting element itself is never returned.
 */
final class ElementAncestorsIterator extends AbstractIterator {

	private Predicate predicate;
	private Element current;
	
	/**
	 * Create a new ancestors iterator
	 * 
	 * @param elem
	 *            the element to start iteration from
	 * @param predicate
	 *            criteria to test the ancestors extracted by this iterator, or
	 *            null to accept all of them
	 */
	public ElementAncestorsIterator(Element elem, Predicate predicate) {
		this.predicate = predicate;
		// Starting at the parent is what keeps the element itself out of the results.
		current = elem.getParent();
	}

	protected Object computeNext() {
		while (current != null) {
			if (predicate != null && !predicate.evaluate(current)) {
				current = current.getParent();
				continue;
			}
			Element result = current;
			current = current.getParent();
			return result;
		}
		endOfData();
		return null;
	}

}
