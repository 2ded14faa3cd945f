/*
 * Base iterator for the element iterators. A subclass implements computeNext(), which returns the
 * next element or calls endOfData() when nothing is left. This class holds one computed element at
 * a time, so hasNext(), peek() and next() can be mixed freely.
 */
package com.cyderex.commons.dom;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class AbstractIterator implements Iterator {

	private static final int READY = 0;

	private static final int NOT_READY = 1;

	private static final int DONE = 2;

	private static final int FAILED = 3;

	private int state = NOT_READY;

	private Object next;

	protected abstract Object computeNext();

	protected final Object endOfData() {
		state = DONE;
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#hasNext()
	 */
	public final boolean hasNext() {
		if (state == FAILED) {
			throw new IllegalStateException();
		}
		switch (state) {
		case READY:
			return true;
		case DONE:
			return false;
		default:
			return tryToComputeNext();
		}
	}

	private boolean tryToComputeNext() {
		// FAILED is set before computeNext() runs, so if computeNext() throws, every later
		// hasNext() throws IllegalStateException instead of retrying.
		state = FAILED;
		next = computeNext();
		// Exhaustion is detected by endOfData() having set state to DONE. The value computeNext()
		// returned is then ignored.
		if (state != DONE) {
			state = READY;
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#next()
	 */
	public final Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// NOT_READY makes the following hasNext() compute a fresh element. peek() skips this step,
		// so it keeps returning the same element.
		state = NOT_READY;
		return next;
	}

	/**
	 * @return the next element without affecting the next() method
	 */
	public final Object peek() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return next;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#remove()
	 */
	public final void remove() {
		throw new UnsupportedOperationException();
	}

}
