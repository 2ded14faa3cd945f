/*
 * Builds the replacer and augmenter lookup tables that an expanded document uses, from what a
 * subclass returns through the two abstract factory methods. Replacers are indexed one per QName.
 * Augmenters are numbered in iteration order and filed into separate tables for real and virtual
 * elements, and an augmenter with no QNames is generic. All tables are frozen into unmodifiable
 * maps, and setDocument ties the helper to one document.
 */
package com.cyderex.generator.expand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.QName;

public abstract class ExpandHelper {

	private final Map<QName, ElementReplacer> replacers;

	private final Map<QName, ElementAugmenter[]> rAugmenters;

	private final Map<QName, ElementAugmenter[]> vAugmenters;

	private ExpandedDocument document = null;

	/**
	 * Both factory methods are called from this constructor, so they run before a subclass's own
	 * fields are initialised. Either may return null, which means none.
	 */
	@SuppressWarnings("unchecked")
	protected ExpandHelper() {
		Map<QName, ElementReplacer> replMap = new HashMap<QName, ElementReplacer>();
		Collection<ElementReplacer> repls = createElementReplacers();
		if (repls != null) {
			for (ElementReplacer replacer : repls) {
				addReplacer(replMap, replacer);
			}
		}
		replacers = Collections.unmodifiableMap(replMap);
		Map<QName, List<ElementAugmenter>> rAugMap = new HashMap<QName, List<ElementAugmenter>>();
		Map<QName, List<ElementAugmenter>> vAugMap = new HashMap<QName, List<ElementAugmenter>>();
		Collection<ElementAugmenter> augs = createElementAugmenters();
		if (augs != null) {
			// Priority is the augmenter's position in the returned collection: 0, 1, 2 and so on.
			int priority = 0;
			for (ElementAugmenter augmenter : augs) {
				augmenter.setPriority(priority++);
				addAugmenter(rAugMap, vAugMap, augmenter);
			}
		}
		// Each per-QName list becomes an array. The null key, if present, holds the generic
		// augmenters.
		Map<QName, ElementAugmenter[]> temp = new HashMap<QName, ElementAugmenter[]>();
		for (Map.Entry<QName, List<ElementAugmenter>> entry : rAugMap.entrySet()) {
			temp.put(entry.getKey(), entry.getValue().toArray(
					new ElementAugmenter[entry.getValue().size()]));
		}
		rAugmenters = Collections.unmodifiableMap(temp);
		temp = new HashMap<QName, ElementAugmenter[]>();
		for (Map.Entry<QName, List<ElementAugmenter>> entry : vAugMap.entrySet()) {
			temp.put(entry.getKey(), entry.getValue().toArray(
					new ElementAugmenter[entry.getValue().size()]));
		}
		vAugmenters = Collections.unmodifiableMap(temp);
	}

	/**
	 * Binding is one-way: setting the same document again is allowed, but a different document
	 * throws.
	 */
	void setDocument(ExpandedDocument document) {
		if (this.document != null && this.document != document) {
			throw new IllegalStateException(
					"Cannot reuse expand helper for multiple documents");
		}
		this.document = document;
	}

	protected final ExpandDocument getDocument() {
		return document;
	}

	/**
	 * Only one replacer may claim a QName, and a second claim throws a RuntimeException. Null
	 * replacers and null QName arrays are ignored.
	 */
	private static void addReplacer(Map<QName, ElementReplacer> map,
			ElementReplacer replacer) {
		if (replacer == null) {
			return;
		}
		QName[] qnames = replacer.getQNames();
		if (qnames != null) {
			for (QName qname : qnames) {
				if (map.containsKey(qname)) {
					throw new RuntimeException(
							"Replacer already registered for element "
									+ qname);
				}
				map.put(qname, replacer);
			}
		}
	}

	private static void addAugmenter(Map<QName, List<ElementAugmenter>> rMap, Map<QName, List<ElementAugmenter>> vMap,
			ElementAugmenter augmenter) {
		if (augmenter == null) {
			return;
		}
		QName[] qnames = augmenter.getQNames();
		// An augmenter that reports both real and virtual is filed in both tables.
		if (augmenter.isReal()) {
			addAugmenter(rMap, augmenter, qnames);
		}
		if (augmenter.isVirtaul()) {
			addAugmenter(vMap, augmenter, qnames);
		}
	}

	private static void addAugmenter(Map<QName, List<ElementAugmenter>> map,
			ElementAugmenter augmenter, QName[] qnames) {
		// The null key holds generic augmenters. Example: generic A (priority 0) then B for x
		// (priority 1) gives null→[A] and x→[A,B]. In the reverse order, B for x gives x→[B], and
		// appending generic A then gives x→[B,A].
		if (qnames == null) {
			List<ElementAugmenter> generic = map.get(null);
			if (generic == null) {
				generic = new ArrayList<ElementAugmenter>();
				map.put(null, generic);
			}
			generic.add(augmenter);
			Collections.sort(generic);
			for (QName qname : map.keySet()) {
				if (qname != null) {
					map.get(qname).add(augmenter);
				}
			}
		} else {
			for (QName qname : qnames) {
				List<ElementAugmenter> list = map.get(qname);
				// A QName seen for the first time starts with a copy of the generic augmenters
				// registered so far.
				if (list == null) {
					list = new ArrayList<ElementAugmenter>();
					List<ElementAugmenter> generic = map.get(null);
					if (generic != null) {
						list.addAll(generic);
					}
					map.put(qname, list);
				}
				list.add(augmenter);
				Collections.sort(list);
			}
		}
	}

	Map<QName, ElementReplacer> getReplacers() {
		return replacers;
	}

	/**
	 * Falls back to the generic augmenters under the null key, and returns null when neither entry
	 * exists.
	 */
	ElementAugmenter[] getAugmenters(QName qname, boolean virtual) {
		Map<QName, ElementAugmenter[]> map = virtual ? vAugmenters : rAugmenters;
		ElementAugmenter[] result = map.get(qname);
		if (result == null) {
			result = map.get(null);
		}
		return result;
	}

	protected abstract Collection<ElementReplacer> createElementReplacers();

	protected abstract Collection<ElementAugmenter> createElementAugmenters();
}
