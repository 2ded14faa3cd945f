/*
 * Holds the key list and indexes it twice, by key name and by every tag a key applies to, so that
 * XPathKeyCache can find the keys for an element's tag.
 */
package com.cyderex.commons.mf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * It is a set of multi-field keys.
 * 
 *
 */
public final class XPathKeySet {

	private List<XPathKey> keys;
	private Map<String, XPathKey> keysByName;
	private Map<String, List<XPathKey>> keysByQName;

	public XPathKeySet(List<XPathKey> keys) {
		this.keys = keys;
		this.keysByName = new HashMap<String, XPathKey>();
		this.keysByQName = new HashMap<String, List<XPathKey>>();
		for (XPathKey key : keys) {
			// A later key with the same name replaces an earlier one in this index.
			keysByName.put(key.getName(), key);
		}
		for (XPathKey key : keys) {
			for (String qName : key.getQNames()) {
				List<XPathKey> tempKeys = keysByQName.get(qName);
				if (tempKeys == null) {
					tempKeys = new ArrayList<XPathKey>(1);
					keysByQName.put(qName, tempKeys);
				}
				tempKeys.add(key);
			}
		}
	}

	public List<XPathKey> getKeys() {
		return keys;
	}

	final public XPathKey getKey(String name) {
		return keysByName.get(name);
	}

	final public List<XPathKey> getKeys(String qName) {
		// Null for a tag that no key mentions; XPathKeyCache.register checks for that.
		return keysByQName.get(qName);
	}

}
