/*
 * Set that keeps its elements in an internal form, converting arguments through
 * getTransformedElement and iterated items through getPlainElement. Because contains converts its
 * argument, membership follows the equality of the internal form, such as VirtualInfo.
 * remove(Object), inherited from AbstractSet, instead walks the iterator and compares plain
 * values.
 */
package com.cyderex.generator.cache;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * @param <E> this set public type
 * @param <TE> this set internal type
 */
abstract class TransformSet<E, TE> extends AbstractSet<E> {
	
	private final Set<TE> set;

	public TransformSet() {
		set = new HashSet<TE>();
	}
	
	/**
	 * Shares the given set without copying it; TransformMap uses this to expose its internal entry
	 * set.
	 */
	TransformSet(Set<TE> internalSet) {
		set = internalSet;
	}

	@Override
	public Iterator<E> iterator() {
		final Iterator<TE> itr = set.iterator();
		return new Iterator<E>() {
			public boolean hasNext() {
				return itr.hasNext();
			}
			public E next() {
				return getPlainElement(itr.next());
			}
			// Delegates to the internal iterator, so removing an item here removes it from the
			// wrapped set.
			public void remove() {
				itr.remove();
			}
		};
	}

	@Override
	public int size() {
		return set.size();
	}

	@Override
	public boolean add(E o) {
		return set.add(getTransformedElement(o));
	}

	@Override
	public boolean contains(Object o) {
		return set.contains(getTransformedElement(o));
	}

	protected abstract TE getTransformedElement(Object plain);

	protected abstract E getPlainElement(TE transformed);

}
