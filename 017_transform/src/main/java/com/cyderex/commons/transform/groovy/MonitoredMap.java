/*
 * Map decorator that forwards every operation to an inner map and reports key-level events to a
 * Listener. put reports an add or a change, get and containsKey report an access, and removals and
 * entry value changes surface through the wrapped entry set. AbstractMap builds methods such as
 * remove, keySet and values on entrySet, so those inherited operations are monitored as well.
 */
package com.cyderex.commons.transform.groovy;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class MonitoredMap extends AbstractMap {

    interface Listener {

        void addedEntry(Object key, Object value);

        void removedEntry(Object key);

        void changedEntry(Object key, Object value);

        void accessedEntry(Object key);

    }

    protected final Listener listener;
    private final Map map;

    MonitoredMap(Listener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        map = new HashMap();
        this.listener = listener;
    }

    /**
     * Stores the given map as is, without copying, which lets MonitoredBinding use getMap to check
     * whether its wrapper still matches its variables map.
     */
    MonitoredMap(Listener listener, Map internalMap) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        map = internalMap;
        this.listener = listener;
    }

    Map getMap() {
        return map;
    }

    /**
     * Each call returns a fresh MonitoredSet over the inner entries. Removing through its iterator
     * reports removedEntry with the entry's key. Entries handed out are wrapped, so reading a key
     * or value reports an access and setValue reports a change. Set additions are ignored because
     * put already reports them.
     */
    public Set entrySet() {
        Set entries = map.entrySet();
        return new MonitoredSet(new MonitoredSet.Listener() {

            public void addedElement(Object element) {
                // Nothing to do here, handled by monitored map
            }

            public void removedElement(Object element) {
                listener.removedEntry(((Map.Entry) element).getKey());
            }

            public void accessedElement(Object element) {
                // Nothing to do here, handled by monitored map
            }

        }, entries) {

            protected Object monitorAccessedElement(final Object element) {
                final Map.Entry entry = (Map.Entry) element;
                return new Map.Entry() {

                    public Object getKey() {
                        MonitoredMap.this.listener.accessedEntry(entry.getKey());
                        return entry.getKey();
                    }

                    public Object getValue() {
                        MonitoredMap.this.listener.accessedEntry(entry.getKey());
                        return entry.getValue();
                    }

                    public Object setValue(Object value) {
                        Object previous = entry.setValue(value);
                        MonitoredMap.this.listener.changedEntry(entry.getKey(), value);
                        return previous;
                    }

                };
            }

        };
    }

    /**
     * A change is told apart from an add only by a non-null previous value, so put(k, v) after
     * put(k, null) is reported as an add.
     */
    public Object put(Object key, Object value) {
        Object previous = map.put(key, value);
        if (previous != null) {
            listener.changedEntry(key, value);
        } else {
            listener.addedEntry(key, value);
        }
        return previous;
    }

    public Object get(Object key) {
        Object result = map.get(key);
        listener.accessedEntry(key);
        return result;
    }

    public boolean containsKey(Object key) {
        boolean result = map.containsKey(key);
        listener.accessedEntry(key);
        return result;
    }

    /**
     * Value lookups are not reported, since listener events are keyed by entry key.
     */
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

}
