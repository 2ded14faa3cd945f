/*
 * Exposes a model "ContextParameter" element; it adds only its qualified name and public type to
 * the shared base class.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IContextParameter;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IContextParameter}.
 */
public class ContextParameter extends WebMLElement implements IContextParameter {

	/**
	 * Qualified element name this class is bound to.
	 */
	public static final QName QNAME = getQName("ContextParameter");

	private static final Class<IContextParameter> PUBLIC_TYPE = IContextParameter.class;

	public ContextParameter(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IContextParameter> getPublicType() {
		return PUBLIC_TYPE;
	}
}
