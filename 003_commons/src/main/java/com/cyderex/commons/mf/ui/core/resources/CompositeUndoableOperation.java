/*
 * Runs a list of undoable operations as one. Execute and redo walk the list in the order the
 * operations were added. Undo walks it backwards, so later operations are reverted before earlier
 * ones. Each child gets one unit of a SubMonitor sized to the list. The composite returns the last
 * non-OK status any child reports, or OK if there is none, including when the list is empty.
 */
package com.cyderex.commons.mf.ui.core.resources;

import java.util.LinkedList;
import java.util.ListIterator;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Undoable operation that executes, undoes or redos a list of undoable 
 * operations.  
 *
 */
public class CompositeUndoableOperation extends AbstractOperation implements IUndoableOperation {

	/**
	 * The managed operations.
	 */
	private final LinkedList<IUndoableOperation> operations;
	
	/**
	 * Constructor.
	 * 
	 * @param label the label used to identify the undoable operation.
	 */
	public CompositeUndoableOperation(String label) {
		super(label);
		this.operations = new LinkedList<IUndoableOperation>();
	}

	/**
	 * Adds an operation to the managed operations list.
	 * 
	 * @param operation an undoable operation.
	 */
	public void addOperation(IUndoableOperation operation) {
		operations.add(operation);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	public final IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// This gives one unit of work per child. With an empty list the loop never runs and OK is
		// returned.
		SubMonitor sub = SubMonitor.convert(monitor, operations.size());
		sub.setTaskName(new StringBuilder("Executing ").append("operation ")
				.append(getLabel()).toString());
		IStatus res = Status.OK_STATUS;
		try {
			ListIterator<IUndoableOperation> list = operations.listIterator();
			while (list.hasNext()) {
				IUndoableOperation operation = list.next();
				IStatus status = operation.execute(sub.newChild(1), info);
				// A failure does not stop the loop, and a later non-OK status replaces an earlier
				// one: WARNING then ERROR yields ERROR, but ERROR then WARNING yields WARNING. A
				// null status counts as success.
				if (status != null && !status.isOK()) {
					res = status;
				}
			}
		} finally {
			// This also runs when a child throws ExecutionException. The exception then
			// propagates, and the remaining children are skipped.
			sub.done();
		}
		return res;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	public final IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		SubMonitor sub = SubMonitor.convert(monitor, operations.size());
		sub.setTaskName(new StringBuilder("Redoing ").append("operation ").append(
				getLabel()).toString());
		IStatus res = Status.OK_STATUS;
		try {
			ListIterator<IUndoableOperation> list = operations.listIterator();
			while (list.hasNext()) {
				IUndoableOperation operation = list.next();
				// Redo uses the same forward order and the same status rule as execute.
				IStatus status = operation.redo(sub.newChild(1), info);
				if (status != null && !status.isOK()) {
					res = status;
				}
			}
		} finally {
			sub.done();
		}
		return res;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	public final IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		SubMonitor sub = SubMonitor.convert(monitor, operations.size());
		sub.setTaskName(new StringBuilder("Undoing ").append("operation ").append(
				getLabel()).toString());
		IStatus res = Status.OK_STATUS;
		try {
			ListIterator<IUndoableOperation> list = operations
					.listIterator(operations.size());
			while (list.hasPrevious()) {
				IUndoableOperation operation = list.previous();
				IStatus status = operation.undo(sub.newChild(1), info);
				if (status != null && !status.isOK()) {
					res = status;
				}
			}
		} finally {
			sub.done();
		}
		return res;
	}

}
