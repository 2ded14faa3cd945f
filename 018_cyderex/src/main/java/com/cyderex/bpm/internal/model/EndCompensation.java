/*
 * Flow node for an EndCompensation element; the flow lists come from BPMNode, and this class adds
 * only its qualified name and public interface type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IEndCompensation;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * EndCompensation element (IEndCompensation).
 */
public class EndCompensation extends BPMNode implements IEndCompensation {

	public static final QName QNAME = getQName("EndCompensation");

	private static final Class<IEndCompensation> PUBLIC_TYPE = IEndCompensation.class;

	public EndCompensation(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IEndCompensation> getPublicType() {
		return PUBLIC_TYPE;
	}
}
