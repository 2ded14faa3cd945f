/*
 * Runs the model updater's post-update for one element and keeps the resulting redo and undo
 * lists. execute itself does not end an operation session, while undo and redo end one after
 * replaying their list.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import java.util.List;

import org.eclipse.swt.custom.BusyIndicator;

public final class PostUpdateElementCommand extends AbstractMFCommand {

	private IMFElement modelElem;
	private List<IMFOperation> undoOperations;
	private List<IMFOperation> redoOperations;

	public PostUpdateElementCommand(IMFElement modelElem, String label) {
		super(modelElem);
		setLabel(label);
		this.modelElem = modelElem;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		// An element without a root is skipped; both lists then stay null, so undo and redo do
		// nothing.
		if (modelElem.getRootElement() != null) {
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					MFUpdater updater = modelElem.getRootElement().getModelUpdater();
					MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
					// Inside the Runnable, getClass() yields the anonymous class, and that is what
					// the updater receives as the source.
					updater.prepareToPostUpdate(modelElem, getClass(), debugInfo);
					RedoUndoOperations undoRedoOperations = updater.update(true);
					redoOperations = undoRedoOperations.getRedoOperations();
					undoOperations = undoRedoOperations.getUndoOperations();
				}
			});
		}
	}

	public void undo() {
		if (undoOperations != null) {
			executeOperations(undoOperations);
			endOperationSession();
		}
	}

	public void redo() {
		if (redoOperations != null) {
			executeOperations(redoOperations);
			endOperationSession();
		}
	}

}
