/*
 * Wraps a ParallelGateway element as a process node; BPMModelInitializer pairs its public type
 * with a dedicated ParallelGatewayClipboardHandler.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IParallelGateway;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * ParallelGateway element (IParallelGateway).
 */
public class ParallelGateway extends BPMNode implements IParallelGateway {

	public static final QName QNAME = getQName("ParallelGateway");

	private static final Class<IParallelGateway> PUBLIC_TYPE = IParallelGateway.class;

	public ParallelGateway(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IParallelGateway> getPublicType() {
		return PUBLIC_TYPE;
	}
}
