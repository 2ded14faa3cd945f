/*
 * Gives plain HashMap, HashSet, ArrayList and MultiValueMap instances. The type arguments are
 * ignored, so elements are stored as given, with no change of form or type.
 */
package com.cyderex.generator.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

public class PlainCollectionFactory implements CollectionFactory {
    public <K, V> MultiMap createMultiMap(Class<K> keyType, Class<V> valueType) {
		return new MultiValueMap();
	}

	public <K, V> Map<K, V> createMap(Class<K> keyType, Class<V> valueType) {
		return new HashMap<K, V>();
	}

	public <E> List<E> createList(Class<E> elementType) {
		return new ArrayList<E>();
	}

	public <E> Set<E> createSet(Class<E> elementType) {
		return new HashSet<E>();
	}
}
