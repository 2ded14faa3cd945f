/*
 * Retargets a measurement connection onto another sequence flow as an undoable command. execute
 * records the old and new flow ids once and then runs redo; undo and redo both go through
 * setConnector, which writes the id into the "connector" attribute, ends the operation session and
 * selects the measurement. The measurement is read from the request's connection edit part on
 * every call rather than being stored.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.core.operations.MeasurementClipboardHandler;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Moves the target end of a measurement connection to another sequence flow: the measurement's
 * "connector" attribute takes the id of the new flow, whose measured activity must be valid for
 * the measurement's type (start or stop).
 */
public class ReconnectMeasurmentConnectorTargetCommand extends AbstractMFCommand {

	private final ReconnectRequest request;

	/**
	 * Filled only by execute, before its first redo; undo writes oldConnectorId back and redo
	 * writes newConnectorId.
	 */
	private String oldConnectorId, newConnectorId;

	public ReconnectMeasurmentConnectorTargetCommand(ReconnectRequest request) {
		super("bpm");
		this.request = request;
		// The measurement is the command's root element, and the viewer of the dragged connection
		// is the one the measurement is selected in.
		setRootElement(getMeasurement());
		setEditPartViewer(request.getConnectionEditPart().getViewer());
		setLabel(new StringBuilder("Reconnect ").append(BPMElementLabelProvider.getGenericText(IMeasurement.class)).toString());
	}

	private IMeasurement getMeasurement() {
		// The connection's model must be a MeasurementConnection; the measurement is its field.
		return ((MeasurementConnection) request.getConnectionEditPart().getModel()).measurement;
	}

	private Object getTargetModel() {
		// Null when the request has no target edit part, which then fails the instanceof test in
		// canExecute.
		return request.getTarget() != null ? request.getTarget().getModel() : null;
	}

	@Override
	public final boolean canExecute() {
		final IMeasurement measurement = getMeasurement();
		if (!MFMultiEditor.isEditableProject(measurement) || !(getTargetModel() instanceof IFlowConnector)) {
			return false;
		}
		final IFlowConnector connector = (IFlowConnector) getTargetModel();
		// Dropping onto the flow the measurement already points at (its id equals the connector
		// attribute) would change nothing, so it is refused.
		if (connector.valueOf("@id").equals(measurement.valueOf("@connector"))) {
			return false;
		}
		// The type, start or stop, decides which element of the new flow counts as measured and
		// whether that element is valid.
		final MeasurementConnection.Type type = MeasurementConnection.computeType(measurement);
		return MeasurementClipboardHandler.isValidMeasuredActivity(
				MeasurementClipboardHandler.getMeasuredElement(connector, type), type);
	}

	@Override
	public final void execute() {
		final IMeasurement measurement = getMeasurement();
		oldConnectorId = measurement.valueOf("@connector");
		newConnectorId = ((IMFElement) getTargetModel()).valueOf("@id");
		redo();
	}

	@Override
	public final void undo() {
		setConnector(oldConnectorId);
	}

	@Override
	public final void redo() {
		setConnector(newConnectorId);
	}

	/**
	 * Shared by undo and redo so both end the operation session and select the measurement in the
	 * same way.
	 */
	private void setConnector(String connectorId) {
		final IMeasurement measurement = getMeasurement();
		setAttribute(measurement, "connector", connectorId);
		endOperationSession();
		select(measurement);
	}
}
