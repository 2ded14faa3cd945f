/*
 * Moves the target end of a connection in place by rewriting its "to" attribute to the id of the
 * element it was dropped on, and optionally stores newly computed bendpoints. Subclass hooks run
 * before and after the rewrite. Any further changes the model updater then produces are captured
 * as one redo/undo pair. undo runs those captured undo operations and then restores the old target
 * id, while redo reapplies the attributes first and then the captured redo operations, so each
 * mirrors the other's order.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.List;

import org.eclipse.gef.requests.ReconnectRequest;

public abstract class AbstractReconnectTargetCommand extends
		AbstractMFCommand {

	private String oldTargetId, newTargetId, newBendpoints;

	private ReconnectRequest request;

	/**
	 * Filled from updater.update(false) at the end of execute. They hold only the updater's
	 * follow-up changes, not the attribute writes, which undo and redo repeat directly.
	 */
	public List<IMFOperation> redoDeleteOp, undoDeleteOp;

	public AbstractReconnectTargetCommand(ReconnectRequest request,
			String modelId) {
		super(modelId);
		this.request = request;
		setRootElement(getConnector().getRootElement());
		setEditPartViewer(request.getConnectionEditPart().getViewer());
	}

	protected final ReconnectRequest getRequest() {
		return request;
	}

	protected final IMFElement getConnector() {
		return (IMFElement) request.getConnectionEditPart().getModel();
	}

	protected final IMFElement getConnectorSource() {
		return getConnector().getParentElement();
	}

	protected IMFElement getConnectorTarget() {
		return (IMFElement) request.getTarget().getModel();
	}

	protected final String getOldTargetId() {
		return oldTargetId;
	}

	protected final String getNewTargetId() {
		return newTargetId;
	}

	/**
	 * Rejects the move when the project is not editable, the drop target has no model element, the
	 * connection would point back to its own source, the target is unchanged, or the subclass
	 * reports an invalid target.
	 */
	public final boolean canExecute() {
		if (request == null) {
			return false;
		}
		if (!MFMultiEditor.isEditableProject(getConnector())) {
			return false;
		}
		IMFElement targetElem = getConnectorTarget();
		IMFElement sourceElem = getConnectorSource();
		IMFElement oldTargetElem = getRootElement().getElementById(
				getConnector().valueOf("@to"));
		if (targetElem == null || targetElem == sourceElem
				|| oldTargetElem == targetElem || isInvalidTarget()) {
			return false;
		}
		return true;
	}

	protected abstract boolean isInvalidTarget();

	public final void execute() {
		IMFElement connectorElem = getConnector();
		MFUpdater updater = connectorElem.getRootElement().getModelUpdater();
		// The old target id is read before any change so that undo can write it back.
		oldTargetId = connectorElem.valueOf("@to");
		IMFElement newTargetElem = getConnectorTarget();
		newTargetId = newTargetElem.valueOf("@id");
		handlePreReconnect(connectorElem, newTargetElem);
		setAttribute(connectorElem, "to", newTargetId);
		// Bendpoints are computed after the new "to" value is set, so the subclass sees the
		// reconnected connection. A null result leaves the attribute untouched.
		newBendpoints = computeNewBendpoints(connectorElem);
		if (newBendpoints != null) {
			setAttribute(connectorElem, "gr:bendpoints", newBendpoints);
		}
		handlePostReconnect(connectorElem, updater);
		RedoUndoOperations operations = updater.update(false);
		redoDeleteOp = operations.getRedoOperations();
		undoDeleteOp = operations.getUndoOperations();
		endOperationSession();
		select(connectorElem);
	}

	public final void undo() {
		IMFElement connectorElem = getConnector();
		if (undoDeleteOp != null && !undoDeleteOp.isEmpty()) {
			executeOperations(undoDeleteOp);
		}
		setAttribute(connectorElem, "to", oldTargetId);
		// Undo clears the bendpoints attribute whenever execute wrote one, rather than restoring
		// an earlier value.
		if (newBendpoints != null) {
			setAttribute(connectorElem, "gr:bendpoints", null);
		}
		handleUndoing(connectorElem);
		endOperationSession();
		select(connectorElem);
	}

	public final void redo() {
		IMFElement connectorElem = getConnector();
		setAttribute(connectorElem, "to", newTargetId);
		if (newBendpoints != null) {
			setAttribute(connectorElem, "gr:bendpoints", newBendpoints);
		}
		handleRedoing(connectorElem);
		if (redoDeleteOp != null && !redoDeleteOp.isEmpty()) {
			executeOperations(redoDeleteOp);
		}
		endOperationSession();
		select(connectorElem);
	}

	protected abstract String computeNewBendpoints(IMFElement connectorElem);

	protected void handleUndoing(IMFElement connectorElem) {

	}

	protected void handleRedoing(IMFElement connectorElem) {

	}

	protected void handlePreReconnect(IMFElement connectorElem,
			IMFElement newTargetElem) {

	}

	protected void handlePostReconnect(IMFElement connectorElem,
			MFUpdater updater) {

	}
}
