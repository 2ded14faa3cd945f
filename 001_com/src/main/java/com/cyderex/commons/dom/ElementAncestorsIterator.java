/*
 * Yields the ancestors of an element, from its parent up to the root. Ancestors that a non-null
 * predicate rejects are skipped.
 */
package com.cyderex.commons.dom;

import org.apache.commons.collections.Predicate;
import org.dom4j.Element;

final class ElementAncestorsIterator extends AbstractIterator {

	private Predicate predicate;

	private Element current;

	public ElementAncestorsIterator(Element elem, Predicate predicate) {
		this.predicate = predicate;
		// Starting from the parent means the given element itself is never returned.
		current = elem.getParent();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cyderex.commons.dom.AbstractIterator#computeNext()
	 */
	protected Object computeNext() {
		while (current != null) {
			if (predicate == null || predicate.evaluate(current)) {
				Element result = current;
				// The cursor moves up before returning, so the next call resumes at the
				// grandparent.
				current = current.getParent();
				return result;
			} else {
				current = current.getParent();
			}
		}
		endOfData();
		return null;
	}

}
