/*
 * List that keeps its elements in an internal form and converts each one on the way in and on the
 * way out through two abstract methods. The other List operations come from AbstractList and go
 * through get, so contains and indexOf compare the converted public values.
 */
package com.cyderex.generator.cache;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * @param <E> this list public type
 * @param <TE> this list internal type
 */
abstract class TransformList<E, TE> extends AbstractList<E> {
	
	private final List<TE> list;

	public TransformList() {
		list = new ArrayList<TE>();
	}
	
	/**
	 * Wraps the given list without copying it, so writes through this list change it.
	 */
	TransformList(List<TE> internalList) {
		list = internalList;
	}

	@Override
	public E get(int index) {
		return getPlainElement(list.get(index));
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public E set(int index, E element) {
		return getPlainElement(list.set(index, getTransformedElement(element)));
	}

	@Override
	public void add(int index, E element) {
		list.add(index, getTransformedElement(element));
	}

	@Override
	public E remove(int index) {
		return getPlainElement(list.remove(index));
	}

	protected abstract TE getTransformedElement(Object plain);

	protected abstract E getPlainElement(TE transformed);

}
