/*
 * Wraps a backing set and tells a listener when elements are added, handed out by iteration or
 * removed through the iterator. Subclasses can override monitorAccessedElement to replace what
 * next returns, as MonitoredMap does to wrap entries.
 */
package com.cyderex.commons.transform.groovy;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set that calls callback methods on specific events.
 */
class MonitoredSet extends AbstractSet {
	
	interface Listener {
		void addedElement(Object element);
		void removedElement(Object element);
		void accessedElement(Object element);
	}

	private final Set set;
	protected final Listener listener;
	
	MonitoredSet(Listener listener) {
		if (listener == null) throw new NullPointerException("listener");
		this.set = new HashSet();
		this.listener = listener;
	}

	/**
	 * The given set is used as is, not copied, so changes through this wrapper reach the caller's
	 * set.
	 */
	MonitoredSet(Listener listener, Set internalSet) {
		if (listener == null) throw new NullPointerException("listener");
		this.set = internalSet;
		this.listener = listener;
	}
	
	Set getSet() {
		return set;
	}
	
	public Iterator iterator() {
		final Iterator itr = this.set.iterator();
		return new Iterator() {
			private Object current;
			public boolean hasNext() {
				return itr.hasNext();
			}
			public Object next() {
				current = itr.next();
				MonitoredSet.this.listener.accessedElement(current);
				return MonitoredSet.this.monitorAccessedElement(current);
			}
			public void remove() {
				itr.remove();
				// Reports the raw element saved by next, not the wrapped one returned to the
				// caller.
				MonitoredSet.this.listener.removedElement(this.current);
				this.current = null;
			}						
		};
	}
	
	public int size() {
		return this.set.size();
	}
	
	public boolean add(Object o) {
		boolean result = this.set.add(o);
		// Reported even when the element was already present and add returns false.
		this.listener.addedElement(o);
		return result;
	}
	
	public boolean contains(Object o) {
		// Membership checks report nothing; only iteration counts as access.
		return this.set.contains(o);
	}
	
	/**
	 * Each time an element is accessed by an iteration in the next() method, this method is called.
	 * The default implementation returns the specified element.
	 */
	protected Object monitorAccessedElement(Object element) {
		return element;
	}
}
