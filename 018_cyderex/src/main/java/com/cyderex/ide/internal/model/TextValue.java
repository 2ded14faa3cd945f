/*
 * Wraps a TextValue element as an ITextValue with no accessors of its own. Comments, properties
 * and the project come from WebMLElement, and ITextValue is the key for its clipboard handler.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ITextValue;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ITextValue}.
 */
public class TextValue extends WebMLElement implements ITextValue {

	public static final QName QNAME = getQName("TextValue");

	private static final Class<ITextValue> PUBLIC_TYPE = ITextValue.class;

	public TextValue(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ITextValue> getPublicType() {
		return PUBLIC_TYPE;
	}
}
