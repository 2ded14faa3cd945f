/*
 * Holds the copy rules for measurements and the helpers that tie a measurement to the activity it
 * measures. A measurement names a sequence flow in its connector attribute. Its type, from
 * MeasurementConnection.computeType, picks the flow's target or its source.
 * getAvailableFlowConnectors applies that mapping to every flow of the root and offers only the
 * flows whose measured activity qualifies.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Clipboard handler of the measurements, and the rules of what they measure: a start
 * measurement on a sequence flow measures the activity the flow enters, a stop measurement the
 * activity it leaves; only activities that the system runs can be measured.
 */
public class MeasurementClipboardHandler extends AbstractBPMClipboardHandler {

	/**
	 * The statuses of the measured activity at which a measurement starts or stops.
	 */
	public static final String[] AVAILABLE_STATUS = { "Active", "Completed" }; //$NON-NLS-1$ //$NON-NLS-2$

	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		// These attributes are copied verbatim. connector holds the id of the flow, and start, on
		// a stop measurement, the id of its start measurement.
		for (String attribute : new String[] { "type", "status", "connector", "start" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(attribute, attribute, ModelDocAttributeType.GENERAL,
					GENERAL_PROPERTY_TYPE));
		}
	}

	public MeasurementClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * The activity a measurement of the type on the sequence flow measures: the flow's target for
	 * a start measurement, its source for a stop measurement.
	 */
	public static IMFElement getMeasuredElement(IFlowConnector connector, MeasurementConnection.Type type) {
		// Any type other than START, stop included, resolves to the node the flow leaves.
		return type == MeasurementConnection.Type.START ? connector.getTargetBPMNode() : connector.getParentElement();
	}

	/**
	 * The activity the measurement measures, through the sequence flow it is on; null when it is
	 * on none.
	 */
	public static IMFElement getMeasuredElement(IMeasurement measurement) {
		// A missing element, or one that is not a flow connector, yields null.
		IMFElement connector = measurement.getElementById(measurement.valueOf("@connector")); //$NON-NLS-1$
		return connector instanceof IFlowConnector
				? getMeasuredElement((IFlowConnector) connector, MeasurementConnection.computeType(measurement))
				: null;
	}

	/**
	 * A task, subprocess or embedded subprocess that is not performed by hand.
	 */
	public static boolean isValidMeasuredActivity(IMFElement element, MeasurementConnection.Type type) {
		// Only these three activity kinds qualify, and BPMHelper.isManualTask rules out those done
		// by hand. A null element fails every instanceof check and gives false.
		return (element instanceof ITask || element instanceof ISubprocess || element instanceof IEmbeddedSubprocess)
				&& !BPMHelper.isManualTask(element);
	}

	/**
	 * The sequence flows of the measurement's process that it can be put on: those whose measured
	 * activity is valid for its type.
	 */
	public static List<IFlowConnector> getAvailableFlowConnectors(IMeasurement measurement) {
		IMFRootElement root = measurement.getRootElement();
		// A measurement not attached to a model has no flows to offer.
		if (root == null) {
			return Collections.emptyList();
		}
		// The type is computed once and applies to every candidate flow.
		MeasurementConnection.Type type = MeasurementConnection.computeType(measurement);
		List<IFlowConnector> connectors = new ArrayList<IFlowConnector>();
		for (IMFElement elem : root.getElementsByQName(IFlowConnector.QUALIFIED_NAME)) {
			IFlowConnector connector = (IFlowConnector) elem;
			// Flows whose parent is not a BPM node are skipped. Otherwise, for a start
			// measurement, a flow entering a manual task is rejected because its target is manual.
			if (connector.getParentElement() instanceof IBPMNode
					&& isValidMeasuredActivity(getMeasuredElement(connector, type), type)) {
				connectors.add(connector);
			}
		}
		return connectors;
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		// Measurements have no child elements to copy.
		return Collections.emptyMap();
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
}
