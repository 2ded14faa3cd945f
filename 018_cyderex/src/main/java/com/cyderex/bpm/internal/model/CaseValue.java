/*
 * Wraps a CaseValue element, adding only its qualified name and public interface type to
 * BPMElement.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.ICaseValue;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * CaseValue element (ICaseValue).
 */
public class CaseValue extends BPMElement implements ICaseValue {

	public static final QName QNAME = getQName("CaseValue");

	private static final Class<ICaseValue> PUBLIC_TYPE = ICaseValue.class;

	public CaseValue(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Callers get the interface type, not this class.
	 */
	public Class<ICaseValue> getPublicType() {
		return PUBLIC_TYPE;
	}
}
