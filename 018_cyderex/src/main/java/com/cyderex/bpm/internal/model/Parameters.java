/*
 * Wraps a Parameters element and lists the Parameter elements found under it; Pool reaches this
 * element through getParameters.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IParameters;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Parameters element (IParameters).
 */
public class Parameters extends BPMElement implements IParameters {

	public static final QName QNAME = getQName("Parameters");

	private static final Class<IParameters> PUBLIC_TYPE = IParameters.class;

	public Parameters(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IParameters> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Selects by the relative path Parameter, so the order and count follow what selectElements
	 * yields.
	 */
	public List<IParameter> getParameterList() {
		return selectElements("Parameter");
	}
}
