/*
 * Wraps an Expression element, adding to BPMElement only its qualified name and public interface
 * type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IExpression;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Expression element (IExpression).
 */
public class Expression extends BPMElement implements IExpression {

	public static final QName QNAME = getQName("Expression");

	private static final Class<IExpression> PUBLIC_TYPE = IExpression.class;

	public Expression(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IExpression> getPublicType() {
		return PUBLIC_TYPE;
	}
}
