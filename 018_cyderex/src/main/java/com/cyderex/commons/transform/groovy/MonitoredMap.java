/*
 * Wraps a backing map and reports to a listener the puts, lookups, key checks and removals made
 * through it. Lookups and writes go straight to the backing map. entrySet wraps the backing
 * entries in a MonitoredSet whose entries report key and value reads and setValue calls. Inherited
 * AbstractMap methods such as remove work through entrySet, so they report too.
 */
package com.cyderex.commons.transform.groovy;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that calls callback methods on specific events.
 */
class MonitoredMap extends AbstractMap {
	
	interface Listener {
		void addedEntry(Object key, Object value);
		void removedEntry(Object key);
		void changedEntry(Object key, Object value);
		void accessedEntry(Object key);
	}

	private final Map map;
	protected final Listener listener;
	
	MonitoredMap(Listener listener) {
		if (listener == null) throw new NullPointerException("listener");
		this.map = new HashMap();
		this.listener = listener;
	}
	
	/**
	 * The given map is used as is, not copied, so changes through this wrapper reach the caller's
	 * map.
	 */
	MonitoredMap(Listener listener, Map internalMap) {
		if (listener == null) throw new NullPointerException("listener");
		this.map = internalMap;
		this.listener = listener;
	}
	
	Map getMap() {
		return map;
	}
	
	/**
	 * AbstractMap.remove scans this set, calling getKey on entries and then the iterator's remove,
	 * so it reports accesses and then removedEntry.
	 */
	public Set entrySet() {
		Set entries = this.map.entrySet();
		return new MonitoredSet(new MonitoredSet.Listener() {
			public void addedElement(Object element) {
			}
			public void removedElement(Object element) {
				MonitoredMap.this.listener.removedEntry(((Map.Entry)element).getKey());
			}
			public void accessedElement(Object element) {
			}				
		},entries) {
			
			protected Object monitorAccessedElement(Object element) {
				final Map.Entry entry = (Map.Entry)element;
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
						MonitoredMap.this.listener.changedEntry(entry.getKey(),value);
						return previous;
					}
				};
			}			
		};
	}
	
	public Object put(Object key, Object value) {
		Object previous = this.map.put(key,value);
		// A key that was absent, or mapped to null, counts as added, since put returns null in
		// both cases.
		if (previous != null) this.listener.changedEntry(key,value);
		else this.listener.addedEntry(key,value);
		return previous;
	}
	
	public Object get(Object key) {
		Object result = this.map.get(key);
		// Reported even when the key is absent and the result is null.
		this.listener.accessedEntry(key);
		return result;
	}

	public boolean containsKey(Object key) {
		boolean result = this.map.containsKey(key);
		this.listener.accessedEntry(key);
		return result;
	}

	/**
	 * Reports nothing, since no particular key is touched.
	 */
	public boolean containsValue(Object value) {
		return this.map.containsValue(value);
	}
}
