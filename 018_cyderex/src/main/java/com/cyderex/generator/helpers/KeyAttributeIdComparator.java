/*
 * Orders elements by their id text, with a missing id sorting as the empty string.
 */
package com.cyderex.generator.helpers;

import java.util.Comparator;

import org.dom4j.Element;

class KeyAttributeIdComparator implements Comparator<Element> {

	public int compare(Element o1, Element o2) {
		return o1.attributeValue("id", "").compareTo(
				o2.attributeValue("id", ""));
	}
}
