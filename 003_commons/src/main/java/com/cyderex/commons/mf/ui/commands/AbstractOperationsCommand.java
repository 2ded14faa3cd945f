/*
 * Base for commands whose subclass records paired redo and undo operation lists during one execute
 * call, which undo and redo then replay. execute, undo and redo are final, and each can run its
 * work under an SWT busy cursor. Each then ends the operation session and moves the selection
 * through overridable hooks. The two lists must stay equal in length, and both getOperationSize
 * and internalExecute check this with an IllegalStateException.
 */
package com.cyderex.commons.mf.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;

import java.util.List;

import org.eclipse.swt.custom.BusyIndicator;

public abstract class AbstractOperationsCommand extends AbstractMFCommand {

	private final boolean showBusyIndicator;
	/**
	 * Filled by doExecute together with redoOperations. undo replays this list front to back
	 * exactly as stored, so a subclass must add its entries in the order they are to be undone.
	 */
	private final List<IMFOperation> undoOperations = Lists.newArrayList();
	private final List<IMFOperation> redoOperations = Lists.newArrayList();

	public AbstractOperationsCommand(IMFRootElement rootElem,
			boolean showBusyIndicator) {
		super(rootElem);
		Preconditions.checkNotNull(rootElem);
		this.showBusyIndicator = showBusyIndicator || "".equals("2");
	}

	public final int getOperationSize() {
		Preconditions
				.checkState(undoOperations.size() == redoOperations.size());
		return redoOperations.size();
	}

	@Override
	public abstract boolean canExecute();

	@Override
	public final void execute() {
		if (this.showBusyIndicator) {
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					internalExecute();
				}
			});
		} else {
			internalExecute();
		}
	}

	/**
	 * If the subclass leaves lists of different lengths, the size check throws. The session is
	 * ended only when something was recorded, but handleRedone runs either way, so the new
	 * selection is still applied after an execute that changed nothing.
	 */
	protected void internalExecute() {
		Preconditions.checkNotNull(getRootElement());
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		doExecute(undoOperations, redoOperations, getRootElement(), debugInfo);
		Preconditions.checkState(undoOperations.size() == redoOperations.size());
		if (!redoOperations.isEmpty()) {
			endOperationSession();
		}
		handleRedone();
	}

	protected abstract void doExecute(List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElem,
			MFUpdater.MFUpdaterDebugInfo debugInfo);

	@Override
	public final void undo() {
		if (this.showBusyIndicator) {
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					internalUndo();
				}
			});
		} else {
			internalUndo();
		}
	}

	private void internalUndo() {
		executeOperations(undoOperations);
		endOperationSession();
		handleUndone();
	}

	/**
	 * The default getOldSelectedElement returns null, so nothing is selected after undo unless a
	 * subclass overrides it.
	 */
	protected void handleUndone() {
		if (getOldSelectedElement() != null) {
			select(getOldSelectedElement());
		}
	}

	protected Object getOldSelectedElement() {
		return null;
	}

	@Override
	public final void redo() {
		if (this.showBusyIndicator) {
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					internalRedo();
				}
			});
		} else {
			internalRedo();
		}
	}

	private void internalRedo() {
		executeOperations(redoOperations);
		endOperationSession();
		handleRedone();
	}

	protected void handleRedone() {
		if (getNewSelectedElement() != null) {
			select(getNewSelectedElement());
		}
	}

	protected Object getNewSelectedElement() {
		return null;
	}
}
