/*
 * Builds on a copy-on-write list, so each add or remove copies the array and iteration never
 * blocks or fails on concurrent change.
 */
package com.cyderex.commons.base;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of listeners that holds each listener once and can be walked while listeners add or
 * remove themselves: the iteration sees the list as it was when it began.
 */
public final class ListenerList<T> implements Iterable<T> {

	private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<T>();

	private ListenerList() {
	}

	public static <T> ListenerList<T> newList() {
		return new ListenerList<T>();
	}

	public void add(T listener) {
		// addIfAbsent turns a second add of an equal listener into a no-op, so a single remove
		// fully unregisters it.
		listeners.addIfAbsent(listener);
	}

	public void remove(T listener) {
		listeners.remove(listener);
	}

	@Override
	public Iterator<T> iterator() {
		// The snapshot iterator does not support remove; listeners leave through remove instead.
		return listeners.iterator();
	}
}
