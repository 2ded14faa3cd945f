/*
 * Computes an entity's key attributes for getKeyAttributes: the Attribute children of the topmost
 * ancestor whose key is "true", sorted by id, so a sub entity shares its root's keys.
 */
package com.cyderex.generator.helpers;

import com.cyderex.generator.WRCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

@SuppressWarnings("unchecked")
class KeyAttributesInit extends WRCache.Init<List<Element>> {
	KeyAttributesInit(Element element, WRCache cache) {
		this.entity = element;
		this.wr = cache;
	}

	public List<Element> initValue() {
		List<Element> keyAtts = new ArrayList<Element>(1);
		// A null entity fails here; getKeyAttributes checks for null before creating this Init.
		List<Element> atts = DataModelUtils.getTopAncestorEntity(entity, wr)
				.selectNodes("Attribute");
		for (Iterator<Element> i = atts.iterator(); i.hasNext();) {
			Element attr = i.next();
			if ("true".equals(attr.attributeValue("key"))) {
				keyAtts.add(attr);
			}
		}

		Collections.sort(keyAtts, new KeyAttributeIdComparator());
		return keyAtts;
	}

	private final Element entity;
	private final WRCache wr;

}
