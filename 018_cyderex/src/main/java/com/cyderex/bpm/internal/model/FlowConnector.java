/*
 * Sequence flow that lives as a child of its source node and names its target by id in the to
 * attribute. Its measurements are found by key, and its update handling goes through
 * MeasurementUpdateStrategy.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.core.operations.MeasurementUpdateStrategy;
import com.cyderex.bpm.model.IExpression;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * FlowConnector element (IFlowConnector).
 */
public class FlowConnector extends BPMElement implements IFlowConnector {

	public static final QName QNAME = getQName("FlowConnector");

	private static final Class<IFlowConnector> PUBLIC_TYPE = IFlowConnector.class;

	public FlowConnector(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IFlowConnector> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IMeasurement> getMeasurementList() {
		return selectByKey("measurements");
	}

	public IBPMNode getSourceBPMNode() {
		// The parent element is the source. The cast throws ClassCastException if a connector sits
		// under anything that is not an IBPMNode.
		return (IBPMNode) getParentElement();
	}

	public IBPMNode getTargetBPMNode() {
		// The to attribute holds the target's id, resolved through getElementById; a null result
		// stays null through the cast.
		return (IBPMNode) getElementById(valueOf("@to"));
	}

	/**
	 * Deleting a sequence flow also deletes the measurements that depend on it.
	 */
	@Override
	public IMFUpdateStrategy<? extends IMFElement> getUpdateStrategy() {
		return MeasurementUpdateStrategy.INSTANCE;
	}

	public IExpression getExpression() {
		return selectSingleElement("Expression");
	}
}
