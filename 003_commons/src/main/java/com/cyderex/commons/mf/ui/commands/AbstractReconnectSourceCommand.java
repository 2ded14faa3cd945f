/*
 * Moves the source end of a connection by deleting the connection from its old parent and pasting
 * a copy under the new source element, recording each step as redo/undo operations. execute copies
 * the connection into a clipboard set, lets a subclass prepare the new parent, collects the delete
 * operations from the model updater and applies the paste. It then registers the pasted elements
 * for post-update and collects those operations too. redo replays the four recorded groups in
 * order, and undo replays their inverses in the opposite order. The pasted copy becomes
 * newConnector and is selected after execute and redo, while undo selects the original.
 */
package com.cyderex.commons.mf.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFConnection;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.requests.ReconnectRequest;

public abstract class AbstractReconnectSourceCommand extends AbstractMFCommand {

	/**
	 * The four redo/undo pairs are assigned only inside execute. They stay null until then, and
	 * also when execute returns early because nothing could be copied.
	 */
	private List<IMFOperation> redoDeleteOp, undoDeleteOp;

	private List<IMFOperation> redoPrepareNewParentOp,
			undoPrepareNewParentOp;

	private List<IMFOperation> redoPasteOp, undoPasteOp;

	private List<IMFOperation> redoPostUpdateOp, undoPostUpdateOp;

	private ReconnectRequest request;

	private IMFElement oldConnector;
	private IMFElement newConnector;

	/**
	 * The root element comes from the dragged connection and the viewer from its edit part, so the
	 * request must already hold a connection edit part whose model is an IMFConnection.
	 */
	public AbstractReconnectSourceCommand(ReconnectRequest request,
			String modelId) {
		super(modelId);
		this.request = request;
		IMFRootElement rootElem = getConnection().getRootElement();
		Preconditions.checkNotNull(rootElem);
		setRootElement(rootElem);
		setEditPartViewer(request.getConnectionEditPart().getViewer());
	}

	protected final IMFConnection getConnection() {
		return (IMFConnection) request.getConnectionEditPart().getModel();
	}

	protected IMFElement getConnectorSource() {
		return (IMFElement) request.getTarget().getModel();
	}

	/**
	 * Finds the connection's current target by the id stored in its "to" attribute. Returns null
	 * when there is no root element or no element has that id.
	 */
	protected final IMFElement getConnectorTarget() {
		return getRootElement() != null ? getRootElement().getElementById(
				getConnection().valueOf("@to")) : null;
	}

	protected IMFElement getOldConnectorSource() {
		return getConnection().getParentElement();
	}

	/**
	 * Refuses the move when any of these hold: there is no request or root; the project is not
	 * editable; the drop target has no model element; the new source equals the connection's
	 * target; the source would not change; or the subclass rejects the target.
	 */
	public final boolean canExecute() {
		if (request == null || getRootElement() == null) {
			return false;
		}
		if (!MFMultiEditor.isEditableProject(getConnection())) {
			return false;
		}
		IMFElement targetElem = getConnectorTarget();
		IMFElement sourceElem = getConnectorSource();
		IMFElement oldSourceElem = getOldConnectorSource();
		if (sourceElem == null || sourceElem == targetElem
				|| oldSourceElem == sourceElem || isInvalidTarget()) {
			return false;
		}
		return true;
	}

	protected abstract boolean isInvalidTarget();

	public final void execute() {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		oldConnector = getConnection();
		newConnector = null;
		String oldConnectorId = oldConnector.valueOf("@id");
		IMFRootElement rootElem = oldConnector.getRootElement();
		CopyInfo copyInfo = ClipboardManager
				.createCopyInfo(Collections.singleton(oldConnector));
		ClipboardElementSet clipboardElementSet = null;
		// A clipboard set is built only if copying produced elements. Otherwise execute stops
		// before changing the model.
		if (!copyInfo.clipboardElems.isEmpty()) {
			clipboardElementSet = new ClipboardElementSet(
					copyInfo.clipboardElems, copyInfo.oldCommonParent,
					copyInfo.datas, copyInfo.datas2, copyInfo.attrChanges,
					copyInfo.copyInfoContributor);
		}
		if (clipboardElementSet == null) {
			return;
		}
		IMFElement newSourceElem = getConnectorSource();

		redoPrepareNewParentOp = Lists.newArrayList();
		undoPrepareNewParentOp = Lists.newArrayList();
		// A subclass may return a different element to hold the pasted connection and record its
		// own preparation steps. Null means the copy is pasted directly under the new source.
		IMFElement newParentElement = prepareNewParentElement(newSourceElem, oldConnector,
				redoPrepareNewParentOp, undoPrepareNewParentOp);
		if (newParentElement == null) {
			newParentElement = newSourceElem;
		}

		MFUpdater updater = rootElem.getModelUpdater();
		// The deletion is staged and then flushed by update(false), so its operations form a
		// separate group that redo replays before the paste.
		updater.prepareToDelete(oldConnector, this.getClass(), debugInfo);
		RedoUndoOperations operations = updater.update(false);
		redoDeleteOp = operations.getRedoOperations();
		undoDeleteOp = operations.getUndoOperations();
		Preconditions.checkNotNull(newParentElement.getRootElement());

		IMFClipboardHandler handler = newParentElement.getClipboardHandler();
		PasteOperationInfo pasteOpInfo = handler.getPasteOperations(
				newParentElement, clipboardElementSet, null, null);
		redoPasteOp = Lists.newArrayList();
		undoPasteOp = Lists.newArrayList();
		if (pasteOpInfo != null) {
			redoPasteOp.addAll(pasteOpInfo.redoOperations);
			// Inserting at index 0 of the new empty list gives the same result as appending, so
			// the paste handler's undo list keeps its own order.
			undoPasteOp.addAll(0, pasteOpInfo.undoOperations);
		}
		Collection<IMFElement> createdElements = pasteOpInfo != null ? pasteOpInfo.createdElements
				: null;
		if (createdElements != null) {
			for (IMFElement elem : createdElements) {
				// Only the first created element the subclass recognises as a connector becomes
				// newConnector, and updateNewConnector can adjust it before the paste operations
				// run.
				if (isConnector(elem)) {
					newConnector = elem;
					updateNewConnector(newConnector);
					break;
				}
			}
		}

		// The paste operations are applied after the new connector was picked from createdElements
		// and before the updater is told about the additions.
		executeOperations(redoPasteOp);

		if (createdElements != null && !createdElements.isEmpty()) {
			for (IMFElement elem : createdElements) {
				updater.added(elem, this.getClass(), debugInfo);
				updater.prepareToPostUpdate(elem, this.getClass(), debugInfo);
			}
		}

		// These checks confirm that the old connection is detached and that the pasted copy
		// carries the id the paste mapped from the old one. A failure is logged and execution
		// continues instead of aborting the command.
		try {
			Preconditions.checkState(oldConnector.getParentElement() == null);
			Preconditions.checkNotNull(newConnector);
			String newConnectorId = pasteOpInfo != null ? pasteOpInfo.oldId2newIdMap
					.get(oldConnectorId) : null;
			Preconditions.checkNotNull(newConnectorId);
			Preconditions.checkState(newConnector.valueOf("@id").equals(
					newConnectorId));
		} catch (RuntimeException exception) {
			Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
		}

		// A second update collects only the changes caused by the added and post-update
		// notifications, which form the fourth operation group.
		operations = updater.update(false);
		redoPostUpdateOp = operations.getRedoOperations();
		undoPostUpdateOp = operations.getUndoOperations();

		endOperationSession();
		if (newConnector != null) {
			select(newConnector);
		}
	}

	protected IMFElement prepareNewParentElement(IMFElement newSourceElem,
			IMFElement oldConnector, List<IMFOperation> redoPrepareNewParentOp,
			List<IMFOperation> undoPrepareNewParentOp) {
		return null;
	}

	/**
	 * The inverses run in the reverse of redo's order: post-update, paste, delete, then new-parent
	 * preparation.
	 */
	public final void undo() {
		executeOperations(undoPostUpdateOp);
		executeOperations(undoPasteOp);
		executeOperations(undoDeleteOp);
		executeOperations(undoPrepareNewParentOp);
		endOperationSession();
		select(oldConnector);
	}

	public final void redo() {
		executeOperations(redoPrepareNewParentOp);
		executeOperations(redoDeleteOp);
		executeOperations(redoPasteOp);
		executeOperations(redoPostUpdateOp);
		endOperationSession();
		if (newConnector != null) {
			select(newConnector);
		}
	}

	protected abstract boolean isConnector(IMFElement element);

	protected void updateNewConnector(IMFElement newConnector) {

	}
}
