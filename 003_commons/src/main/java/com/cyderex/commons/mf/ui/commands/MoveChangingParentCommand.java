/*
 * Moves model elements under a new parent by copying them into a clipboard element set with new
 * x/y attributes, deleting the originals and pasting the copies into the target. canExecute
 * computes its result once and caches it. That computation also builds the element list and
 * clipboard set that internalExecute later uses, which is why execution calls canExecute first.
 * Execution records the delete, paste and post-update operation lists in a SurroundOperations.
 * Undo replays those lists from last step to first, and redo replays them in execution order.
 * Protected hooks let subclasses pick the paste target, add paste parameters, adjust the paste
 * operations and react when execution starts and ends.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.custom.BusyIndicator;

public class MoveChangingParentCommand extends AbstractMFCommand {

	private MFSurroundCommand.SurroundOperations surroundOperations;
	/**
	 * Set in a finally block, so a calculation that throws is never retried and enabled stays
	 * false.
	 */
	private boolean ready;
	private boolean enabled;
	/**
	 * One Info per moved element, carrying the element and the coordinate attributes to write on
	 * its copy.
	 */
	private final List<Info> infoList;
	private final IMFElement newParent;
	private ClipboardElementSet clipboardElementSet;
	private List<IMFElement> elems;
	private Collection<IMFElement> createdElements = null;

	@SuppressWarnings("unchecked")
	public MoveChangingParentCommand(List<Info> infoList, IMFElement newParent) {
		super(newParent.getModelId());
		setRootElement(newParent.getRootElement());
		setLabel("Move Element");
		this.infoList = infoList;
		this.newParent = newParent;
	}

	public boolean canExecute() {
		if (!ready) {
			try {
				enabled = calculateEnabled();
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			} finally {
				ready = true;
			}
		}
		return enabled;
	}

	private boolean calculateEnabled() {
		List<IMFElement> modelListTemp = new ArrayList<IMFElement>();
		// If two Infos name the same element, the later one wins here, while that element still
		// appears twice in elems.
		final Map<IMFElement, Info> infoMap = new HashMap<IMFElement, Info>();
		for (Info info : infoList) {
			IMFElement modelElem = info.modelElem;
			modelListTemp.add(modelElem);
			infoMap.put(modelElem, info);
		}
		elems = Collections.unmodifiableList(modelListTemp);

		CopyInfo copyInfo = ClipboardManager.createCopyInfo(elems);
		// Nothing copyable means the command stays disabled and elems is the only state built.
		if (copyInfo.clipboardElems.isEmpty()) {
			return false;
		}
		clipboardElementSet = new ClipboardElementSet(copyInfo.clipboardElems, copyInfo.oldCommonParent,
				copyInfo.datas, copyInfo.datas2, copyInfo.attrChanges,
				copyInfo.copyInfoContributor);

		for (IMFElement elem : elems) {
			final Info info = infoMap.get(elem);
			final String id = elem.valueOf("@id");
			// The copy is found by the original's @id, so every moved element needs an id that the
			// set resolves; a null result throws here, and canExecute logs the exception and
			// leaves the command disabled.
			final ClipboardElement clipboardElement = clipboardElementSet.getElementById(id);
			final Element copy = clipboardElement.copy;

			// Coordinates go onto the copy, not the original, so the pasted element lands at the
			// new position and the original is only removed.
			MFPlugin.setAttribute(copy, info.xQName, info.xValue, getModelId());
			MFPlugin.setAttribute(copy, info.yQName, info.yValue, getModelId());
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public final void execute() {
		// Runs the work synchronously on the calling thread while SWT shows a busy cursor.
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				internalExecute();
			}
		});
	}

	private void internalExecute() {
		// Records whether the paste redo operations ran, so the recovery path knows whether they
		// must be undone before the delete.
		boolean pasted = false;
		try {
			if (!canExecute()) {
				return;
			}
			executionStarted(elems);
			surroundOperations = new MFSurroundCommand.SurroundOperations();
			// A move creates no element; empty create lists keep isUndoEmpty/isRedoEmpty from failing.
			surroundOperations.redoCreateOp = new ArrayList<IMFOperation>();
			surroundOperations.undoCreateOp = new ArrayList<IMFOperation>();

			try {
				subExecutionStarted(elems);

				Map<String, Object> params = new HashMap<String, Object>();
				fillParams(params, getRootElement());

				// Put after fillParams, so a subclass cannot override this entry.
				params.put("$_TRANSLATE_COORDINATES_$", Boolean.FALSE);
				MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
				MFUpdater updater = getRootElement().getModelUpdater();

				// DELETE
				updater.prepareToDelete(elems, getClass(), debugInfo);
				RedoUndoOperations undoRedoOperations = updater.update(false);
				surroundOperations.redoDeleteOp = undoRedoOperations.getRedoOperations();
				surroundOperations.undoDeleteOp = undoRedoOperations.getUndoOperations();

				// PASTE
				IMFElement pasteTargetElement = getPasteTargetElement(newParent);
				AbstractMFClipboardHandler handler = (AbstractMFClipboardHandler) pasteTargetElement.getClipboardHandler();
				// A subclass that redirects the paste target must stay within the command's own
				// model root.
				Assert.isTrue(getRootElement() == pasteTargetElement.getRootElement());
				final PasteOperationInfo pasteOpInfo = handler.getPasteOperations(pasteTargetElement,
						clipboardElementSet, params, null);

				surroundOperations.redoPasteOp = new ArrayList<IMFOperation>();
				surroundOperations.undoPasteOp = new ArrayList<IMFOperation>();
				if (pasteOpInfo != null) {
					surroundOperations.redoPasteOp.addAll(pasteOpInfo.redoOperations);
					// Both lists start empty, so inserting at index 0 keeps the handler's undo
					// order unchanged.
					surroundOperations.undoPasteOp.addAll(0, pasteOpInfo.undoOperations);

					// Runs before the paste operations execute, so a subclass can still change the
					// lists that are run and recorded.
					fixElements(pasteOpInfo, surroundOperations, getRootElement());

					MoveChangingParentCommand.this.createdElements = pasteOpInfo.createdElements;
				}

				// If the handler returned null, this runs an empty list and no elements are
				// treated as created.
				executeOperations(surroundOperations.redoPasteOp);
				pasted = true;

				// POST UPDATE
				boolean updateFlag = false;
				// Each created element is registered as added and queued for post-update, so a
				// single update call below covers all of them.
				if (createdElements != null && !createdElements.isEmpty()) {
					for (IMFElement elem : createdElements) {
						updater.added(elem, getClass(), debugInfo);
						updater.prepareToPostUpdate(elem, getClass(), debugInfo);
						updateFlag = true;
					}
				}
				if (updateFlag) {
					deselectAll();
					RedoUndoOperations postOperations = updater.update(false);
					surroundOperations.redoPostUpdateOp = postOperations.getRedoOperations();
					surroundOperations.undoPostUpdateOp = postOperations.getUndoOperations();
				} else {
					surroundOperations.redoPostUpdateOp = new ArrayList<IMFOperation>();
					surroundOperations.undoPostUpdateOp = new ArrayList<IMFOperation>();
				}

				endOperationSession();
			} finally {
				subExecutionFinished();
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			// Puts back the deleted elements when a later step fails and leaves nothing to undo or redo.
			if (surroundOperations != null && surroundOperations.undoDeleteOp != null) {
				if (pasted) {
					executeOperations(surroundOperations.undoPasteOp);
				}
				executeOperations(surroundOperations.undoDeleteOp);
				endOperationSession();
			}
			// A null surroundOperations turns later undo and redo calls into no-ops.
			surroundOperations = null;
			createdElements = null;
		} finally {
			executionFinished();
		}
		// Runs after executionFinished; after a failure it receives null.
		select(createdElements);
	}

	/**
	 * Default pastes straight into the new parent; overrides must return an element with the same
	 * root, as asserted during execution.
	 */
	protected IMFElement getPasteTargetElement(IMFElement newElem) {
		return newElem;
	}

	/**
	 * Hook for extra paste parameters; the default adds none.
	 */
	protected void fillParams(Map<String, Object> params, IMFRootElement targetRootElement) {
	}

	protected void fixElements(PasteOperationInfo pasteOpInfo, MFSurroundCommand.SurroundOperations surroundOperations,
			IMFRootElement targetRootElement) {
		// EMPTY
	}

	protected void executionStarted(List<IMFElement> elems) {
		// EMPTY
	}

	protected void subExecutionStarted(List<IMFElement> elems) {
		// EMPTY
	}

	protected void subExecutionFinished() {
		// EMPTY
	}

	protected void executionFinished() {
		// EMPTY
	}

	public final void undo() {
		// Undo walks the steps from last to first: post-update, paste, create, then delete.
		if (surroundOperations == null || surroundOperations.isUndoEmpty()) {
			return;
		}
		executeOperations(surroundOperations.undoPostUpdateOp);
		executeOperations(surroundOperations.undoPasteOp);
		executeOperations(surroundOperations.undoCreateOp);
		executeOperations(surroundOperations.undoDeleteOp);
		endOperationSession();
	}

	public final void redo() {
		// Redo replays the steps in execution order: delete, create, paste, then post-update.
		if (surroundOperations == null || surroundOperations.isRedoEmpty()) {
			return;
		}
		executeOperations(surroundOperations.redoDeleteOp);
		executeOperations(surroundOperations.redoCreateOp);
		executeOperations(surroundOperations.redoPasteOp);
		executeOperations(surroundOperations.redoPostUpdateOp);
		endOperationSession();
	}

	/**
	 * Coordinates are kept as strings because they are written straight into attribute values; for
	 * example xValue 120 is stored as "120".
	 */
	public final static class Info {
		private final IMFElement modelElem;
		private final String xQName;
		private final String yQName;
		private final String xValue;
		private final String yValue;

		public Info(IMFElement modelElem, String xQName, String yQName, int xValue, int yValue) {
			this.modelElem = modelElem;
			this.xQName = xQName;
			this.yQName = yQName;
			this.xValue = String.valueOf(xValue);
			this.yValue = String.valueOf(yValue);
		}
	};

}
