/*
 * Wraps a Lane element; unlike the event and gateway nodes it extends BPMNodesContainer, so it is
 * itself a container of nodes.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.ILane;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Lane element (ILane).
 */
public class Lane extends BPMNodesContainer implements ILane {

	public static final QName QNAME = getQName("Lane");

	private static final Class<ILane> PUBLIC_TYPE = ILane.class;

	public Lane(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ILane> getPublicType() {
		return PUBLIC_TYPE;
	}
}
