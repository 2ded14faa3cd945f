/*
 * Wraps a db:JoinColumn element, the item type Generalization.getJoinColumnList returns, and
 * reports IJoinColumn as its public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IJoinColumn;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IJoinColumn}.
 */
public class JoinColumn extends WebMLElement implements IJoinColumn {

	public static final QName QNAME = getQName("db:JoinColumn");

	private static final Class<IJoinColumn> PUBLIC_TYPE = IJoinColumn.class;

	public JoinColumn(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IJoinColumn> getPublicType() {
		return PUBLIC_TYPE;
	}
}
