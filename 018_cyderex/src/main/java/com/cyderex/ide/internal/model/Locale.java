/*
 * Wraps a Locale element and tells whether it is the default locale by comparing its own id with
 * an attribute of its parent.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILocale;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ILocale}.
 */
public class Locale extends WebMLElement implements ILocale {

	public static final QName QNAME = getQName("Locale");

	private static final Class<ILocale> PUBLIC_TYPE = ILocale.class;

	public Locale(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ILocale> getPublicType() {
		return PUBLIC_TYPE;
	}

	public boolean isDefaultLocale() {
		// Example: a parent with defaultLocale="en" marks the child Locale whose id is en as the
		// default, and every sibling returns false.
		return ownId().equals(valueOf("../@defaultLocale"));
	}
}
