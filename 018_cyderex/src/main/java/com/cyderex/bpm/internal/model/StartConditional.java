/*
 * Wraps a StartConditional element as a process node and exposes its single Expression child,
 * which the initializer maps to the Expression class.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IExpression;
import com.cyderex.bpm.model.IStartConditional;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * StartConditional element (IStartConditional).
 */
public class StartConditional extends BPMNode implements IStartConditional {

	public static final QName QNAME = getQName("StartConditional");

	private static final Class<IStartConditional> PUBLIC_TYPE = IStartConditional.class;

	public StartConditional(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IStartConditional> getPublicType() {
		return PUBLIC_TYPE;
	}

	public IExpression getExpression() {
		// Asks selectSingleElement for one element at the path Expression instead of a list.
		return selectSingleElement("Expression");
	}
}
