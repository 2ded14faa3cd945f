/*
 * Collects redo and undo operations, either whole lists from outside or pair by pair, and replays
 * them on redo or undo, ending the operation session each time. execute itself only ends the
 * session and does not run the redo list.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;

import java.util.ArrayList;
import java.util.List;

public class CompositeCommand extends AbstractMFCommand {

	private List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();
	private List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();

	public CompositeCommand(IMFElement refElem) {
		super(refElem);
	}

	public void execute() {
		endOperationSession();
	}

	public final void redo() {
		for (IMFOperation op : redoOperations) {
			op.execute();
		}
		endOperationSession();
	}

	public final void undo() {
		for (IMFOperation op : undoOperations) {
			op.execute();
		}
		endOperationSession();
	}

	public final void addRedoOperations(List<IMFOperation> redoOperations) {
		this.redoOperations.addAll(redoOperations);
	}

	public final void addUndoOperations(List<IMFOperation> undoOperations) {
		this.undoOperations.addAll(undoOperations);
	}

	/**
	 * The undo half goes to the front so that undo runs in reverse order: adding (r1,u1) then
	 * (r2,u2) gives redo [r1, r2] and undo [u2, u1]. addUndoOperations, by contrast, appends in
	 * the order given.
	 */
	protected final void addOperation(IMFOperation redoOperation,
			IMFOperation undoOperation) {
		redoOperations.add(redoOperation);
		undoOperations.add(0, undoOperation);
	}

	public final boolean isEmptyCommand() {
		return redoOperations.isEmpty();
	}
}
