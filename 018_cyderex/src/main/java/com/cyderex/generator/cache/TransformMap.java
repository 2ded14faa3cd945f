package com.cyderex.generator.cache;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * @param <K> this map public key type
 * @param <V> this map public value type
 * @param <TK> this map internal key type
 * @param <TV> this map internal value type
 */
abstract class TransformMap<K, V, TK, TV>
	extends AbstractMap<K, V> implements CacheMap<K, V> {
	
	private final Map<TK, TV> map;

	public TransformMap() {
		map = new HashMap<TK, TV>();
	}
	
	TransformMap(Map<TK, TV> internalMap) {
		map = internalMap;
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		// This is a live view: iterator removal deletes from the backing map, and entries read
		// from it write through.
		Set<Entry<TK, TV>> entries = map.entrySet();
		return new TransformSet<Entry<K, V>, Entry<TK, TV>>(entries) {
			protected java.util.Map.Entry<K,V> getPlainElement(
					java.util.Map.Entry<TK,TV> transformed) {
				return getPlainEntry(transformed);
			}

			protected java.util.Map.Entry<TK,TV> getTransformedElement(
					Object plain) {
				if (plain instanceof Entry<?, ?>) {
					return getTransformedEntry((Entry<?, ?>) plain);
				} else {
					// Objects that are not entries become null, so contains and add see them in
					// converted form as null.
					return null;
				}
			}
		};
	}

	@Override
	public V put(K key, V value) {
		return
			getPlainValue(
				map.put(
					getTransformedkey(key),
					getTransformedValue(value)));
	}

	@Override
	public V get(Object key) {
		return getPlainValue(map.get(getTransformedkey(key)));
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(getTransformedkey(key));
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(getTransformedValue(value));
	}

	/**
	 * setValue converts the new value before storing it and converts the previous value back.
	 */
	private Entry<K, V> getPlainEntry(final Entry<TK, TV> entry) {
		return new Entry<K, V>() {
			public K getKey() {
				return getPlainKey(entry.getKey());
			}
			public V getValue() {
				return getPlainValue(entry.getValue());
			}
			public V setValue(V value) {
				return
					getPlainValue(
						entry.setValue(getTransformedValue(value)));
			}
		};
	}

	private Entry<TK, TV> getTransformedEntry(Entry<?, ?> entry) {
		final TK key = getTransformedkey(entry.getKey());
		final TV value = getTransformedValue(entry.getValue());
		return new Entry<TK, TV>() {
			public TK getKey() {
				return key;
			}
			public TV getValue() {
				return value;
			}
			// These entries exist only to compare against the backing entries, so they stay
			// read-only.
			public TV setValue(TV value) {
				throw new UnsupportedOperationException();
			}
		};
	}
	
    /**
     * @param plain a key in public type
     * @return the given <code>key</code> converted in internal type
     */
    protected abstract TK getTransformedkey(Object plain);

    /**
     * @param transformed a key in internal type
     * @return the given <code>key</code> converted in public type
     */
    protected abstract K getPlainKey(TK transformed);

    /**
     * @param plain a value in public type
     * @return the given <code>value</code> converted in internal type
     */
    protected abstract TV getTransformedValue(Object plain);

    /**
     * @param transformed a value in internal type
     * @return the given <code>value</code> converted in public type
     */
    protected abstract V getPlainValue(TV transformed);

    /**
     * {@inheritDoc}
     */
    public void makeUnique() {
		// Maps each value to the first equal value found. Later equal but distinct values are
		// replaced by that first one, e.g. values a, a2, b with a equal to a2 end as a, a, b.
		Map<V, V> values = new HashMap<V, V>();
		for (Entry<K, V> e : entrySet()) {
			V oldValue = e.getValue();
			V newValue = values.get(oldValue);
			if (newValue == null) {
				values.put(oldValue, oldValue);
			} else if (newValue != oldValue) {
				e.setValue(newValue);
			}
		}
		values.clear();
	}

}
