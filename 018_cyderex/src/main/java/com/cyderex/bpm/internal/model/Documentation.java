/*
 * Wraps a Documentation element, adding to BPMElement only its qualified name and the interface
 * type that getPublicType reports.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IDocumentation;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Documentation element (IDocumentation).
 */
public class Documentation extends BPMElement implements IDocumentation {

	/**
	 * Built once for the class by getQName.
	 */
	public static final QName QNAME = getQName("Documentation");

	private static final Class<IDocumentation> PUBLIC_TYPE = IDocumentation.class;

	public Documentation(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IDocumentation> getPublicType() {
		return PUBLIC_TYPE;
	}
}
