/*
 * Intermediate catching node that carries an Expression child, alongside the incoming and outgoing
 * flows it gets from BPMNode.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IExpression;
import com.cyderex.bpm.model.IIntermediateCatchingConditional;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateCatchingConditional element (IIntermediateCatchingConditional).
 */
public class IntermediateCatchingConditional extends BPMNode implements IIntermediateCatchingConditional {

	public static final QName QNAME = getQName("IntermediateCatchingConditional");

	private static final Class<IIntermediateCatchingConditional> PUBLIC_TYPE = IIntermediateCatchingConditional.class;

	public IntermediateCatchingConditional(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IIntermediateCatchingConditional> getPublicType() {
		return PUBLIC_TYPE;
	}

	public IExpression getExpression() {
		// Only a direct Expression child is considered; one nested deeper is not found.
		return selectSingleElement("Expression");
	}
}
