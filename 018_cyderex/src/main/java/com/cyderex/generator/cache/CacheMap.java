package com.cyderex.generator.cache;

import java.util.Map;

/**
 * A {@link Map} associating models to data.
 */
public interface CacheMap<K, V> extends Map<K, V> {
	
	/**
	 * Ensures that there are no equivalent copies of {@link Element}s
	 * in this map.
	 */
	void makeUnique();

}
