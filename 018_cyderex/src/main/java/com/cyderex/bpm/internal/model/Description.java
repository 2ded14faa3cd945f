/*
 * Wraps a Description element, adding to BPMElement only the qualified name and the interface type
 * reported by getPublicType.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IDescription;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Description element (IDescription).
 */
public class Description extends BPMElement implements IDescription {

	/**
	 * Built once per class by getQName.
	 */
	public static final QName QNAME = getQName("Description");

	private static final Class<IDescription> PUBLIC_TYPE = IDescription.class;

	public Description(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IDescription> getPublicType() {
		return PUBLIC_TYPE;
	}
}
