package com.cyderex.generator.expand;

import java.util.AbstractList;
import java.util.List;

/**
 * A list containing wrapped objects. It is intended to be an extension of the 
 * underlying list, which in the current implementation is created and managed 
 * by the caller. This wrapping list does not take ownership of it, but simply
 * gives access to it in a wrapped form.
 * @param <E> the apparent element type
 * @param <I> the internal element type
 */
abstract class WrappingList<E,I> extends AbstractList<E> {
	protected final List<I> internal;
	
	public WrappingList(List<I> wrapped) {
		// Checked only when assertions are enabled. The list is the caller's and is not copied.
		assert(wrapped != null);
		this.internal = wrapped;
	}
	
	public E get(int index) {
		return wrap(internal.get(index));
	}

	public int size() {
		return internal.size();
	}

	/**
	 * The element is stored unwrapped, and the previous one is returned wrapped.
	 */
	public E set(int index, E element) {
		return wrap(internal.set(index, unwrap(element)));
	}

	/**
	 * Structural changes write through to the caller's list.
	 */
	public void add(int index, E element) {
		internal.add(index, unwrap(element));
	}

	public E remove(int index) {
		return wrap(internal.remove(index));
	}
	
	protected abstract I unwrap(E element);
	protected abstract E wrap(I internal);
}
