/*
 * Flow node for an ExclusiveEventGateway element. Its incoming and outgoing flows come from
 * BPMNode, and this class supplies only its qualified name and public interface type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IExclusiveEventGateway;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * ExclusiveEventGateway element (IExclusiveEventGateway).
 */
public class ExclusiveEventGateway extends BPMNode implements IExclusiveEventGateway {

	public static final QName QNAME = getQName("ExclusiveEventGateway");

	private static final Class<IExclusiveEventGateway> PUBLIC_TYPE = IExclusiveEventGateway.class;

	public ExclusiveEventGateway(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IExclusiveEventGateway> getPublicType() {
		return PUBLIC_TYPE;
	}
}
