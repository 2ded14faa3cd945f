/*
 * Wraps a Pool element, giving its lanes in stored and reordered form, its Parameters element and
 * the message flows whose to attribute points at it by key.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IPool;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Pool element (IPool).
 */
public class Pool extends BPMElement implements IPool {

	public static final QName QNAME = getQName("Pool");

	private static final Class<IPool> PUBLIC_TYPE = IPool.class;

	public Pool(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IPool> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<ILane> getGraphLaneList() {
		// Takes the getLaneList result and reorders it with the pool's laneOrder attribute string,
		// so the order lives on the pool rather than on each lane.
		return ordered(getLaneList(), valueOf("@laneOrder"));
	}

	public List<IMessageFlow> getIncomingMessageFlowList() {
		// Reads the incomingMessageFlows key that BPMModelInitializer builds over MessageFlow
		// elements by their to attribute.
		return selectByKey("incomingMessageFlows");
	}

	public List<ILane> getLaneList() {
		return selectElements("Lane");
	}

	public IParameters getParameters() {
		return selectSingleElement("Parameters");
	}
}
