/*
 * Wraps a Schema element as an ISchema with no accessors of its own. Its QNAME carries the temp
 * prefix rather than the default model one.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ISchema;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ISchema}.
 */
public class Schema extends WebMLElement implements ISchema {

	public static final QName QNAME = getQName("temp:Schema");

	private static final Class<ISchema> PUBLIC_TYPE = ISchema.class;

	public Schema(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ISchema> getPublicType() {
		return PUBLIC_TYPE;
	}
}
