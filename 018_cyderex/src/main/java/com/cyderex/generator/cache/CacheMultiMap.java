package com.cyderex.generator.cache;

import org.apache.commons.collections.MultiMap;

/**
 * A {@link MultiMap} associating models to data.
 */
public interface CacheMultiMap extends MultiMap, CacheMap {
}
