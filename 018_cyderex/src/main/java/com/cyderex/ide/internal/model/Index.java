/*
 * Wraps a temp:Index element and reports IIndex as its public type; it adds nothing to what
 * WebMLElement provides.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IIndex;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IIndex}.
 */
public class Index extends WebMLElement implements IIndex {

	public static final QName QNAME = getQName("temp:Index");

	private static final Class<IIndex> PUBLIC_TYPE = IIndex.class;

	public Index(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IIndex> getPublicType() {
		return PUBLIC_TYPE;
	}
}
