/*
 * Runs a model change defined by a subclass through the model updater and keeps the resulting
 * redo/undo operations for replay. canExecute asks the subclass once whether the element would
 * change and caches the answer. execute then lets the subclass stage its edits, flushes them with
 * update(true) and stores the operations. undo and redo replay the stored lists and reveal the
 * element, and execute, undo and redo can each run under an SWT busy cursor.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.custom.BusyIndicator;

public abstract class AbstractUpdaterCommand extends AbstractMFCommand {

	private final IMFElement modelElem;
	/**
	 * computed marks that changed holds the cached isChanging answer. Once set, both stay set for
	 * the command's lifetime.
	 */
	private boolean computed, changed;
	private List<IMFOperation> undoOperations, redoOperations;
	private boolean showBusyIndicator;

	public AbstractUpdaterCommand(IMFElement modelElem, EditPartViewer viewer) {
		super(modelElem);
		this.modelElem = modelElem;
		setEditPartViewer(viewer);
	}

	public final void setShowBusyIndicator(boolean showBusyIndicator) {
		this.showBusyIndicator = showBusyIndicator;
	}

	@Override
	public final boolean canExecute() {
		// Any exception or error from isChanging is logged and treated as no change, so the
		// command reports that it cannot execute instead of failing.
		if (!computed) {
			changed = false;
			try {
				changed = isChanging(modelElem);
			} catch (Throwable exception) {
				Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
			}
			computed = true;
		}
		return changed;
	}

	protected abstract boolean isChanging(IMFElement modelElem);

	public final void execute() {
		if (showBusyIndicator) {
			BusyIndicator.showWhile(null, new Runnable() {
				@Override
				public void run() {
					doExecute();
				}
			});
		} else {
			doExecute();
		}
	}

	private final void doExecute() {		
		// Called to fill the cache in case execute is reached without an earlier canExecute.
		canExecute();
		if (!changed || modelElem.getRootElement() == null) {
			return;
		}
		MFUpdater updater = modelElem.getRootElement().getModelUpdater();
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		internalExecute(modelElem, updater, debugInfo);

		RedoUndoOperations operations = updater.update(true);
		redoOperations = operations.getRedoOperations();
		undoOperations = operations.getUndoOperations();
		// Reveal and the done hook run only when the update produced redo operations, so an edit
		// that changed nothing produces no reveal or hook call.
		if (redoOperations != null && !redoOperations.isEmpty()) {
			reveal(modelElem);
			handleExecuteDone();
		}
	}

	protected abstract void internalExecute(IMFElement modelElem,
			MFUpdater mfUpdater, MFUpdater.MFUpdaterDebugInfo debugInfo);

	public final void undo() {
		if (this.showBusyIndicator) {
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					doUndo();
				}
			});
		} else {
			doUndo();
		}
	}

	private final void doUndo() {
		// Nothing is replayed when execute found no change or recorded no operations, which also
		// covers undo before execute.
		if (!changed || undoOperations == null || undoOperations.isEmpty()) {
			return;
		}
		executeOperations(undoOperations);
		endOperationSession();
		reveal(modelElem);
		handleUndoDone();
	}

	public final void redo() {
		if (this.showBusyIndicator) {
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					doRedo();
				}
			});
		} else {
			doRedo();
		}
	}

	private final void doRedo() {
		if (!changed || redoOperations == null || redoOperations.isEmpty()) {
			return;
		}
		executeOperations(redoOperations);
		endOperationSession();
		reveal(modelElem);
		handleRedoDone();
	}

	protected void handleExecuteDone() {

	}

	protected void handleUndoDone() {
		
	}

	protected void handleRedoDone() {
		
	}
}
