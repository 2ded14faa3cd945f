/*
 * MultiValueMap over a TransformMap that is also a CacheMultiMap; makeUnique leaves the map as it
 * is.
 */
package com.cyderex.generator.cache;

import java.util.Collection;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.map.MultiValueMap;

class TransformMultiValueMap<K, V, TK, TV> extends MultiValueMap
		implements CacheMultiMap {

	TransformMultiValueMap(
			TransformMap<K, ? extends Collection, TK, Object> internalMap,
			Factory factory) {
		super(internalMap, factory);
	}

	public void makeUnique() {
	}

}
