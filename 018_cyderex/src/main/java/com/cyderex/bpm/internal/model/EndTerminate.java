/*
 * Flow node for an EndTerminate element; BPMNode supplies its flow lists, and this class adds only
 * its qualified name and public interface type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IEndTerminate;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * EndTerminate element (IEndTerminate).
 */
public class EndTerminate extends BPMNode implements IEndTerminate {

	public static final QName QNAME = getQName("EndTerminate");

	private static final Class<IEndTerminate> PUBLIC_TYPE = IEndTerminate.class;

	public EndTerminate(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IEndTerminate> getPublicType() {
		return PUBLIC_TYPE;
	}
}
