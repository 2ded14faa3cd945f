/*
 * Applies a prepared paste described by a PasteOperationInfo: redo and undo lists, pre-lists,
 * created elements and elements to select. execute runs the redo operations, registers the created
 * elements with the model updater, queues invalid ones for deletion and stores the resulting post
 * operations. Undo runs the post, main and pre undo lists in that order; redo runs the pre, main
 * and post lists. When enableEndOperationSession is false, the command neither ends the session
 * nor changes the selection, which leaves both to the caller.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PasteCommand extends AbstractMFCommand {

	private final List<IMFOperation> preUndoOperations;
	private final List<IMFOperation> preRedoOperations;
	private final List<IMFOperation> undoOperations;
	private final List<IMFOperation> redoOperations;
	private RedoUndoOperations postOperations;
	private Collection<IMFElement> createdElements;
	private Collection<IMFElement> elementsToSelect;
	private final IMFElement targetElem;
	private final boolean enableEndOperationSession;
	private final Map<String, String> oldId2newIdMap;
	/**
	 * Free key/value store for callers; the command itself never reads it.
	 */
	private final Map<String, Object> otherCommandData = new HashMap<String, Object>();

	public PasteCommand(PasteOperationInfo pasteOpInfo, IMFElement targetElem, String modelId,
			boolean enableEndOperationSession) {
		super(pasteOpInfo.rootElem);
		setLabel("Paste");
		this.targetElem = targetElem;
		this.redoOperations = pasteOpInfo.redoOperations;
		this.undoOperations = pasteOpInfo.undoOperations;
		this.createdElements = pasteOpInfo.createdElements;
		this.elementsToSelect = pasteOpInfo.elementsToSelect;
		this.preRedoOperations = pasteOpInfo.preRedoOperations;
		this.preUndoOperations = pasteOpInfo.preUndoOperations;
		this.enableEndOperationSession = enableEndOperationSession;
		this.oldId2newIdMap = pasteOpInfo.oldId2newIdMap;
	}

	/**
	 * @return the targetElem
	 */
	public final IMFElement getTargetElem() {
		return targetElem;
	}

	public final void putOtherCommandData(String key, Object value) {
		otherCommandData.put(key, value);
	}

	public final Object getOtherCommandData(String key) {
		return otherCommandData.get(key);
	}

	/**
	 * @return the oldId2newIdMap
	 */
	public final Map<String, String> getOldId2newIdMap() {
		return oldId2newIdMap;
	}

	public final Collection<IMFElement> getElementsToSelect() {
		return elementsToSelect;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public final void execute() {
		// With nothing to paste, no post-update is computed and postOperations stays null, so undo
		// and redo run only the stored lists.
		if (redoOperations == null || redoOperations.isEmpty()) {
			return;
		}
		executeOperations(redoOperations);

		// POST UPDATE
		MFUpdater updater = null;
		// All created elements are registered as added before any is checked for validity, so each
		// check sees the complete paste.
		if (createdElements != null && !createdElements.isEmpty()) {
			updater = getRootElement().getModelUpdater();
			MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
			for (IMFElement elem : createdElements) {
				updater.added(elem, getClass(), debugInfo);
				updater.prepareToPostUpdate(elem, getClass(), debugInfo);
			}

			for (IMFElement elem : createdElements) {
				IMFClipboardHandler clipboardHandler = elem.getClipboardHandler();
				// Frame 0 of a freshly created exception is this method, so the warning prints
				// this location.
				if (clipboardHandler == null) {
					Exception exc = new Exception();
					System.out.println("WARNING... unexpected state " + exc.getStackTrace()[0].toString());
				}
				// An element with no handler, or one that fails its check, is queued for deletion
				// in the same update as the post-update.
				if (clipboardHandler == null || !clipboardHandler.isValidAfterPasteOperation(elem)) {
					updater.prepareToDelete(elem, getClass(), debugInfo);
				}
			}
		}
		if (updater != null) {
			// updater is non-null only when elements were created, so postOperations records
			// exactly that one update.
			postOperations = updater.update(false);
		}
		if (enableEndOperationSession) {
			endOperationSession();
			select(elementsToSelect);
		}
	}

	public final void undo() {
		// Tracks whether any list ran or a hook reported work; without it, no session is ended and
		// no selection is made.
		boolean done = false;

		deselectAllGainingFocus();

		if (postOperations != null && !postOperations.getUndoOperations().isEmpty()) {
			executeOperations(postOperations.getUndoOperations());
			done = true;
		}

		if (undoOperations != null && !undoOperations.isEmpty()) {
			executeOperations(undoOperations);
			done = true;
		}

		if (preUndoOperations != null && !preUndoOperations.isEmpty()) {
			executeOperations(preUndoOperations);
			done = true;
		}

		done |= undoFinished();

		if (enableEndOperationSession && done) {
			endOperationSession();
			// The pasted elements are gone after undo, so selection falls back to the paste
			// target.
			select(targetElem);
		}
	}

	/**
	 * Hook run after the undo lists; returning true counts as work done.
	 */
	protected boolean undoFinished() {
		return false;
	}

	public final void redo() {
		boolean done = false;

		deselectAllGainingFocus();

		// Runs before any redo list, so subclass work precedes the pre-operations.
		done |= redoStarted();

		if (preRedoOperations != null && !preRedoOperations.isEmpty()) {
			executeOperations(preRedoOperations);
			done = true;
		}

		if (redoOperations != null && !redoOperations.isEmpty()) {
			executeOperations(redoOperations);
			done = true;
		}

		if (postOperations != null && !postOperations.getRedoOperations().isEmpty()) {
			executeOperations(postOperations.getRedoOperations());
			done = true;
		}

		if (enableEndOperationSession && done) {
			endOperationSession();
			select(elementsToSelect);
		}
	}

	protected boolean redoStarted() {
		return false;
	}

}
