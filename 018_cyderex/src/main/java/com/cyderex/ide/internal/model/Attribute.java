/*
 * Exposes a model "Attribute" element with its join columns, and tells whether it is derived.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IJoinColumn;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IAttribute}.
 */
public class Attribute extends WebMLElement implements IAttribute {

	public static final QName QNAME = getQName("Attribute");

	private static final Class<IAttribute> PUBLIC_TYPE = IAttribute.class;

	public Attribute(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IAttribute> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IJoinColumn> getJoinColumnList() {
		// Join columns live in the "db:" namespace.
		return selectElements("db:JoinColumn");
	}

	public boolean isDerived() {
		// Any non-empty derivation query counts, the same test DerivationPlugin uses before
		// following a reference.
		return !"".equals(valueOf("@derivationQuery"));
	}
}
