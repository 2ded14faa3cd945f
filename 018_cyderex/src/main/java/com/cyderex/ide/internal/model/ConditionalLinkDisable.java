/*
 * Exposes a layout "ConditionalLinkDisable" element; it adds only its qualified name and public
 * type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalLinkDisable;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IConditionalLinkDisable}.
 */
public class ConditionalLinkDisable extends WebMLElement implements IConditionalLinkDisable {

	/**
	 * Bound to the element in the "layout:" namespace.
	 */
	public static final QName QNAME = getQName("layout:ConditionalLinkDisable");

	private static final Class<IConditionalLinkDisable> PUBLIC_TYPE = IConditionalLinkDisable.class;

	public ConditionalLinkDisable(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IConditionalLinkDisable> getPublicType() {
		return PUBLIC_TYPE;
	}
}
