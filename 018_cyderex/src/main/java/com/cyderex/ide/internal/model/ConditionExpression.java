/*
 * Exposes a model "ConditionExpression" element and its single TextValue child, read through the
 * shared base class.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.ITextValue;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IConditionExpression}.
 */
public class ConditionExpression extends WebMLElement implements IConditionExpression {

	public static final QName QNAME = getQName("ConditionExpression");

	private static final Class<IConditionExpression> PUBLIC_TYPE = IConditionExpression.class;

	public ConditionExpression(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IConditionExpression> getPublicType() {
		return PUBLIC_TYPE;
	}

	public ITextValue getTextValue() {
		// Reads one TextValue child; selectSingleElement returns a single match, not a list.
		return selectSingleElement("TextValue");
	}
}
