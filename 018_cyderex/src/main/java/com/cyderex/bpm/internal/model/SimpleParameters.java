/*
 * Wraps a SimpleParameters element and lists its SimpleParameter children; Task reaches these
 * groups through getSimpleParametersList and getParameterList.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.ISimpleParameter;
import com.cyderex.bpm.model.ISimpleParameters;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * SimpleParameters element (ISimpleParameters).
 */
public class SimpleParameters extends BPMElement implements ISimpleParameters {

	public static final QName QNAME = getQName("SimpleParameters");

	private static final Class<ISimpleParameters> PUBLIC_TYPE = ISimpleParameters.class;

	public SimpleParameters(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ISimpleParameters> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Selects by the relative path SimpleParameter.
	 */
	public List<ISimpleParameter> getSimpleParameterList() {
		return selectElements("SimpleParameter");
	}
}
