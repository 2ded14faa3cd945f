/*
 * Pastes previously copied model elements under a target BPM element as one undoable command,
 * leaving out connections that lead outside the copied set. internalExecute asks the target's
 * clipboard handler for paste operations, runs them, records their redo and undo lists and reports
 * each created element to the model updater. Undo and redo then replay only those recorded lists.
 * After execution the paste result stays available through getPasteOperationInfo.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.custom.BusyIndicator;

public class PasteIntoExternalProcessCommand
		extends SelectionCommand {

	private final _Operations			operations		= new _Operations();

	private final CopyInfo	copyInfo;
	private final IBPMElement		targetElement;

	/**
	 * Null until execute has run.
	 */
	private PasteOperationInfo pasteOpInfo;

	/**
	 * Uses the same four-phase redo/undo layout as the move command. Only the paste lists are ever
	 * filled here, so the other phases replay nothing.
	 */
	public static final class _Operations {
		public final List<IMFOperation> redoDeleteOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> undoDeleteOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> redoCreateOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> undoCreateOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> redoPasteOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> undoPasteOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> redoPostUpdateOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> undoPostUpdateOp = new ArrayList<IMFOperation>();

		public boolean isUndoEmpty() {
			if (undoDeleteOp.isEmpty() && undoCreateOp.isEmpty()
					&& undoPasteOp.isEmpty() && undoPostUpdateOp.isEmpty()) {
				return true;
			}
			return false;
		}

		public boolean isRedoEmpty() {
			if (redoDeleteOp.isEmpty() && redoCreateOp.isEmpty()
					&& redoPasteOp.isEmpty() && redoPostUpdateOp.isEmpty()) {
				return true;
			}
			return false;
		}

	}

	public PasteIntoExternalProcessCommand(CopyInfo copyInfo, IBPMElement targetElement) {
		super(targetElement.getModelId());
		this.copyInfo = copyInfo;
		this.targetElement = targetElement;
		setRootElement(targetElement.getRootElement());
	}

	public final PasteOperationInfo getPasteOperationInfo() {
		return pasteOpInfo;
	}

	@Override
	public final void execute() { 
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				internalExecute();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void internalExecute() {
		MFUpdater updater = rootElem.getModelUpdater();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("excludeExternalConnections", Boolean.TRUE);
		{
			final AbstractMFClipboardHandler handler = (AbstractMFClipboardHandler) targetElement.getClipboardHandler();
			// Recorded operations are bound to rootElem, so the target must share it.
			Assert.isTrue(rootElem == targetElement.getRootElement());
			final ClipboardElementSet clipboardElementSet = new ClipboardElementSet(
					copyInfo.clipboardElems, copyInfo.oldCommonParent, copyInfo.datas, copyInfo.datas2,
					copyInfo.attrChanges, copyInfo.copyInfoContributor);
			// No position parameters are passed, so placement is left to the handler.
			pasteOpInfo = handler.getPasteOperations(targetElement, clipboardElementSet, params, null);
			executeOperations(pasteOpInfo.redoOperations);
			operations.redoPasteOp.addAll(pasteOpInfo.redoOperations);
			// Undo ops are prepended, which keeps undo in the reverse order of execution.
			operations.undoPasteOp.addAll(0, pasteOpInfo.undoOperations);
			for (IMFElement elem : pasteOpInfo.createdElements) {
				// Created elements are reported as added and queued for post-update, but no
				// updater pass runs in this command, so no post-update operations are recorded.
				updater.added(elem );
				updater.prepareToPostUpdate(elem);
			}
		}
		endOperationSession();
	}

	@Override
	public final void undo() {
		// Returns early when nothing was recorded, for example before execute has run.
		if (operations == null || operations.isUndoEmpty()) {
			return;
		}
		executeOperations(operations.undoPostUpdateOp);
		executeOperations(operations.undoPasteOp);
		executeOperations(operations.undoCreateOp);
		executeOperations(operations.undoDeleteOp);
		endOperationSession();
	}

	@Override
	public final void redo() {
		if (operations == null || operations.isRedoEmpty()) {
			return;
		}
		executeOperations(operations.redoDeleteOp);
		executeOperations(operations.redoCreateOp);
		executeOperations(operations.redoPasteOp);
		executeOperations(operations.redoPostUpdateOp);
		endOperationSession();
	}

	@Override
	public boolean canExecute() {
		// Always executable, and canPreExecute reports the same result.
		return true;
	}

	@Override
	public final boolean canPreExecute() {
		return canExecute();
	}

}
