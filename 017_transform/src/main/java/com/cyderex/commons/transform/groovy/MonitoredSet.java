/*
 * Set decorator over an inner set that tells a Listener when elements are added, removed through
 * its iterator, or handed out by it. Subclasses can override monitorAccessedElement to wrap each
 * element returned by next, as MonitoredMap does for its entries. size and contains pass through
 * unreported.
 */
package com.cyderex.commons.transform.groovy;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class MonitoredSet extends AbstractSet {

    interface Listener {

        void addedElement(Object element);

        void removedElement(Object element);

        void accessedElement(Object element);

    }

    protected final Listener listener;
    private final Set set;

    MonitoredSet(Listener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        set = new HashSet();
        this.listener = listener;

    }

    MonitoredSet(Listener listener, Set internalSet) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        set = internalSet;
        this.listener = listener;

    }

    Set getSet() {
        return set;
    }

    public Iterator iterator() {
        final Iterator itr = set.iterator();
        return new Iterator() {

            private Object current;

            public boolean hasNext() {
                return itr.hasNext();
            }

            public Object next() {
                current = itr.next();
                listener.accessedElement(current);
                return monitorAccessedElement(current);
            }

            // current holds the element last returned by next, so the listener learns which
            // element was removed; it is cleared afterwards.
            public void remove() {
                itr.remove();
                listener.removedElement(current);
                current = null;
            }

        };
    }

    public int size() {
        return set.size();
    }

    /**
     * The add is reported even when the element was already present and result is false.
     */
    public boolean add(Object o) {
        boolean result = set.add(o);
        listener.addedElement(o);
        return result;
    }

    public boolean contains(Object o) {
        return set.contains(o);
    }

    protected Object monitorAccessedElement(Object element) {
        return element;
    }

}
