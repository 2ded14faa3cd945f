/*
 * Wraps a Subprocess element. It builds on AbstractTask and adds its InputCoupling and
 * OutputCoupling lists and a single Expression. In the initializer it falls to the generic
 * clipboard handler, unlike EmbeddedSubprocess.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IExpression;
import com.cyderex.bpm.model.IInputCoupling;
import com.cyderex.bpm.model.IOutputCoupling;
import com.cyderex.bpm.model.ISubprocess;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Subprocess element (ISubprocess).
 */
public class Subprocess extends AbstractTask implements ISubprocess {

	public static final QName QNAME = getQName("Subprocess");

	private static final Class<ISubprocess> PUBLIC_TYPE = ISubprocess.class;

	public Subprocess(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ISubprocess> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IInputCoupling> getInputCouplingList() {
		return selectElements("InputCoupling");
	}

	public List<IOutputCoupling> getOutputCouplingList() {
		return selectElements("OutputCoupling");
	}

	/**
	 * selectSingleElement yields one element for the path Expression, not a list.
	 */
	public IExpression getExpression() {
		return selectSingleElement("Expression");
	}
}
