/*
 * Wraps a Parameter element, lists its CaseValue children and installs a parameter-specific update
 * strategy. Parameters lists these elements, and the initializer gives IParameter its own
 * clipboard handler.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.core.operations.ParameterUpdateStrategy;
import com.cyderex.bpm.model.ICaseValue;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Parameter element (IParameter).
 */
public class Parameter extends BPMElement implements IParameter {

	public static final QName QNAME = getQName("Parameter");

	private static final Class<IParameter> PUBLIC_TYPE = IParameter.class;

	public Parameter(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IParameter> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Selects by the relative path CaseValue. An empty list means the parameter has no case
	 * values.
	 */
	public List<ICaseValue> getCaseValueList() {
		return selectElements("CaseValue");
	}

	/**
	 * Deleting a process parameter makes the activities of its process check their parameters.
	 */
	@Override
	public IMFUpdateStrategy<? extends IMFElement> getUpdateStrategy() {
		// One shared strategy INSTANCE serves every parameter.
		return ParameterUpdateStrategy.INSTANCE;
	}
}
