/*
 * Exposes a model "CustomLinkPropagations" element; it adds only its qualified name and public
 * type to the shared base class.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ICustomLinkPropagations;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ICustomLinkPropagations}.
 */
public class CustomLinkPropagations extends WebMLElement implements ICustomLinkPropagations {

	/**
	 * Qualified element name this class is bound to.
	 */
	public static final QName QNAME = getQName("CustomLinkPropagations");

	private static final Class<ICustomLinkPropagations> PUBLIC_TYPE = ICustomLinkPropagations.class;

	public CustomLinkPropagations(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ICustomLinkPropagations> getPublicType() {
		return PUBLIC_TYPE;
	}
}
