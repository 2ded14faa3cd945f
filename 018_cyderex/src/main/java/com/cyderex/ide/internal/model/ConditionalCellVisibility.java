/*
 * Exposes a layout "ConditionalCellVisibility" element; it adds only its qualified name and public
 * type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalCellVisibility;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IConditionalCellVisibility}.
 */
public class ConditionalCellVisibility extends WebMLElement implements IConditionalCellVisibility {

	/**
	 * Bound to the element in the "layout:" namespace.
	 */
	public static final QName QNAME = getQName("layout:ConditionalCellVisibility");

	private static final Class<IConditionalCellVisibility> PUBLIC_TYPE = IConditionalCellVisibility.class;

	public ConditionalCellVisibility(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IConditionalCellVisibility> getPublicType() {
		return PUBLIC_TYPE;
	}
}
