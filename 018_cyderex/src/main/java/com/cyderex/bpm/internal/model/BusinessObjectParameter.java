/*
 * Wraps a BusinessObjectParameter element and exposes its PropertyParameter children as a typed
 * list, on top of what BPMElement provides.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IBusinessObjectParameter;
import com.cyderex.bpm.model.IPropertyParameter;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * BusinessObjectParameter element (IBusinessObjectParameter).
 */
public class BusinessObjectParameter extends BPMElement implements IBusinessObjectParameter {

	/**
	 * Qualified element name this class is bound to, built once with getQName.
	 */
	public static final QName QNAME = getQName("BusinessObjectParameter");

	private static final Class<IBusinessObjectParameter> PUBLIC_TYPE = IBusinessObjectParameter.class;

	public BusinessObjectParameter(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Reports the public interface rather than this internal class.
	 */
	public Class<IBusinessObjectParameter> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IPropertyParameter> getPropertyParameterList() {
		return selectElements("PropertyParameter");
	}
}
