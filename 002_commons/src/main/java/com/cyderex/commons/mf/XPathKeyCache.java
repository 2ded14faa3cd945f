/*
 * Indexes model elements by the values of their key attributes. register evaluates every key
 * defined for an element's tag and files the element under each (key name, value) pair. It also
 * remembers those pairs per element, so unregister can remove the element without re-evaluating
 * attributes that may since have changed. get answers lookups by key name and value. affectKeys
 * tells whether an attribute of an element feeds any key for its tag.
 */
package com.cyderex.commons.mf;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.cyderex.commons.startup.commons.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Manage a cache of element for a given an unique {@link XPathKey}.
 * 
 *
 */
public final class XPathKeyCache {

	private final XPathKeySet keySet;
	/**
	 * Maps key name to attribute value to the elements with that value; the constructor creates
	 * one inner map per key up front.
	 */
	final private Map<String, HashMap<String, Set<IMFElement>>> cachedElems;
	/**
	 * Maps each element to the (key name, value) pairs it was filed under at register time.
	 */
	final private Map<IMFElement, Set<Pair<String, String>>> inverseCache;

	// key0: qname cambiato
	// value: il corrispettivo attribute value dell'useRelativeXPath
	private final SetMultimap<String, String> affactedKeysAttributesByTag;

	public XPathKeyCache(XPathKeySet keySet) {
		this.keySet = keySet;
		this.cachedElems = Maps.newHashMap();
		this.inverseCache = Maps.newHashMap();

		ImmutableSetMultimap.Builder<String, String> builder = ImmutableSetMultimap.builder();
		for (XPathKey key : keySet.getKeys()) {
			cachedElems.put(key.getName(), new HashMap<String, Set<IMFElement>>());
			final String attrQName = key.getAttributeQualifiedName();
			for (String tag : key.getQNames()) {
				builder.put(tag, attrQName);
			}
		}
		this.affactedKeysAttributesByTag = builder.build();
	}

	final public void register(IMFElement elem, String qName) {
		List<XPathKey> keys = keySet.getKeys(qName);
		// Tags that no key mentions are not indexed.
		if (keys == null)
			return;
		for (XPathKey key : keys) {
			// For a key with predicate "@id" this is the element's id value, which becomes the
			// bucket in that key's map.
			String value = elem.valueOf(key.getUsePredicate());
			// Never null for keys from the key set, because the constructor created a map for
			// every key name.
			Map<String, Set<IMFElement>> cachedElemsOfKey = cachedElems.get(key.getName());
			Set<IMFElement> values = cachedElemsOfKey.get(value);
			if (values == null) {
				values = new HashSet<IMFElement>();
				cachedElemsOfKey.put(value, values);
			}
			values.add(elem);

			Set<Pair<String, String>> inverseCacheOfElem = inverseCache.get(elem);
			if (inverseCacheOfElem == null) {
				inverseCacheOfElem = new HashSet<Pair<String, String>>();
				inverseCache.put(elem, inverseCacheOfElem);
			}
			inverseCacheOfElem.add(new Pair<String, String>(key.getName(), value));
		}
	}

	final public void unregister(IMFElement elem) {
		Set<Pair<String, String>> inverseCacheOfElem = inverseCache.get(elem);
		if (inverseCacheOfElem == null)
			return;

		for (Pair<String, String> keyNameValue : inverseCacheOfElem) {
			Map<String, Set<IMFElement>> cachedElemsOfKey = cachedElems
					.get(keyNameValue.first);
			if (cachedElemsOfKey == null)
				continue;
			Set<IMFElement> values = cachedElemsOfKey.get(keyNameValue.second);
			if (values == null)
				continue;
			// Only set membership is removed; emptied value sets and the element's inverse entry
			// stay in place.
			values.remove(elem);
		}
	}

	final public Set<IMFElement> get(String keyName, String value) {
		Map<String, Set<IMFElement>> cachedValuesOfKey = cachedElems.get(keyName);
		if (cachedValuesOfKey == null)
			return Collections.emptySet();
		Set<IMFElement> values = cachedValuesOfKey.get(value);
		if (values == null)
			return Collections.emptySet();
		// This is the cache's own set, not a copy, so later register and unregister calls change
		// what the caller holds.
		return values;
	}

	/**
	 * Tells whether the given attribute of the model element is used by some key
	 * defined for the element's tag.
	 * 
	 * @param attrQName
	 * @param modelElem
	 * @return
	 */
	public boolean affectKeys(final String attrQName, final IMFElement modelElem) {
		if (modelElem == null) {
			return false;
		}
		if (Strings.isNullOrEmpty(attrQName)) {
			return false;
		}
		final String qName = modelElem.getQName().getQualifiedName();
		// ImmutableSetMultimap returns an empty set for an unknown tag, so no null check is needed
		// here.
		final Set<String> affactedKeysAttributes = affactedKeysAttributesByTag.get(qName);
		if (!affactedKeysAttributes.contains(attrQName)) {
			return false;
		}
		return true;
	}

}
