/*
 * Flow node for an EndError element; its flows come from BPMNode, and it adds only its qualified
 * name and public type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IEndError;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * EndError element (IEndError).
 */
public class EndError extends BPMNode implements IEndError {

	public static final QName QNAME = getQName("EndError");

	private static final Class<IEndError> PUBLIC_TYPE = IEndError.class;

	public EndError(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IEndError> getPublicType() {
		return PUBLIC_TYPE;
	}
}
