/*
 * LinkedHashMap in access order that drops its least recently used entry once its size passes the
 * capacity, with hooks that let subclasses act on eviction and on lookup misses.
 */
package com.cyderex.generator.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements a Least Recently Used cache.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
	
  private static final long serialVersionUID = 2357992029962534101L;
  
  private static final float LOAD_FACTOR = 0.8f;
	
	private int capacity;
	
	public LRUCache(int capacity) {
		// For example, a capacity of 100 gives an initial size of ceil(100 / 0.8 + 1) = 126.
		super((int) Math.ceil(Math.max(0, capacity) / LOAD_FACTOR + 1),
				LOAD_FACTOR, true);
		this.capacity = capacity;
	}
	
	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Checked after each insert; with a capacity of 0 or less, each new entry is evicted at
		// once.
		boolean result = size() > capacity;
		if (result) {
			aboutToRemove(eldest.getValue());
		}
		return result;
	}

	protected void aboutToRemove(V value) {
	}

	@Override
	public V get(Object key) {
		V value = super.get(key);
		// A key mapped to null also counts as a miss, and the result of miss is not put into the
		// map.
		if (value == null) {
			value = miss(key);
		}
		return value;
	}

	protected V miss(Object key) {
		return null;
	}
	
}
