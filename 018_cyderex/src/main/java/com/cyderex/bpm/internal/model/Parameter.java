package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.ICaseValue;
import com.cyderex.bpm.model.IParameter;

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

	public List<ICaseValue> getCaseValueList() {
		return selectElements("CaseValue");
	}
}
