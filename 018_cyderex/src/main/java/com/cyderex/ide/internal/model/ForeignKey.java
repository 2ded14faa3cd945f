/*
 * Wraps a temp:ForeignKey element and reports IForeignKey as its public type; it defines no
 * accessors beyond those inherited from WebMLElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IForeignKey;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IForeignKey}.
 */
public class ForeignKey extends WebMLElement implements IForeignKey {

	public static final QName QNAME = getQName("temp:ForeignKey");

	private static final Class<IForeignKey> PUBLIC_TYPE = IForeignKey.class;

	public ForeignKey(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IForeignKey> getPublicType() {
		return PUBLIC_TYPE;
	}
}
