/*
 * Wraps a StoredProcedure element as an IStoredProcedure with no accessors of its own. As with
 * Schema, its QNAME carries the temp prefix rather than the default model one.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IStoredProcedure;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IStoredProcedure}.
 */
public class StoredProcedure extends WebMLElement implements IStoredProcedure {

	public static final QName QNAME = getQName("temp:StoredProcedure");

	private static final Class<IStoredProcedure> PUBLIC_TYPE = IStoredProcedure.class;

	public StoredProcedure(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IStoredProcedure> getPublicType() {
		return PUBLIC_TYPE;
	}
}
