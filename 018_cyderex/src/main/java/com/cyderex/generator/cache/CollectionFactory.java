/*
 * Declares the factory for the maps, multimaps, lists and sets used as caches; the key, value or
 * element class it receives lets an implementation pick how entries are stored.
 */
package com.cyderex.generator.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MultiMap;

public interface CollectionFactory {
    <K, V> MultiMap createMultiMap(Class<K> keyType, Class<V> valueType);
    <K, V> Map<K, V> createMap(Class<K> keyType, Class<V> valueType);
    <E> List<E> createList(Class<E> elementType);
    <E> Set<E> createSet(Class<E> elementType);
}
