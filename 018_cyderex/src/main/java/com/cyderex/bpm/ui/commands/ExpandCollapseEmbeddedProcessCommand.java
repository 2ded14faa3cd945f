/*
 * Toggles the expanded flag of an embedded subprocess and shifts neighbouring diagram elements so
 * the layout makes room for it or closes the gap it leaves. canExecute compares the stored flag
 * with the target value once and caches the result. execute queues the flag change and the x and y
 * shifts from ExpandCollapseEmbeddedProcessHelper on the model updater, applies them in one
 * update, and keeps the returned redo and undo operation lists. undo and redo replay those lists
 * and reveal the subprocess, under a busy cursor if setShowBusyIndicator(true) was called first.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;

import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.custom.BusyIndicator;

public class ExpandCollapseEmbeddedProcessCommand extends AbstractMFCommand {

	private static final String EXPANDED_ATTR_NAME = "gr:expanded";
	private IEmbeddedSubprocess embeddedSubprocess;
	private final String newExpandedAttrValue;
	private final boolean expand;

	/**
	 * computed is never reset, so changed keeps reflecting the flag as it was on the first
	 * canExecute or execute call.
	 */
	private boolean computed;
	private boolean changed;

	private List<IMFOperation> undoOperations;
	private List<IMFOperation> redoOperations;
	private boolean showBusyIndicator;

	public ExpandCollapseEmbeddedProcessCommand(IEmbeddedSubprocess embeddedSubprocess, boolean expand, EditPartViewer viewer) {
		super(embeddedSubprocess);
		this.expand = expand;
		this.embeddedSubprocess = embeddedSubprocess;
		// Boolean.toString gives "true" or "false", never null, so only the stored value can take
		// the null branches in compute.
		newExpandedAttrValue = Boolean.toString(expand);
		setEditPartViewer(viewer);
		setLabel((expand ? "Expand" : "Collapse") + " Embedded Process");
	}

	@Override
	public boolean canExecute() {
		if (!computed)
			compute();
		return changed;
	}

	private final void compute() {
		String oldValue = embeddedSubprocess.valueOf("@" + EXPANDED_ATTR_NAME);
		changed = false;
		// A missing attribute counts as a change. Otherwise the strings are compared, e.g. stored
		// "false" with expand=true gives "true" and changed is true.
		if (oldValue == null) {
			changed |= newExpandedAttrValue != null;
		} else if (newExpandedAttrValue == null) {
			changed |= true;
		} else {
			changed |= !oldValue.equals(newExpandedAttrValue);
		}
		computed = true;
	}

	public void execute() {
		if (showBusyIndicator) {
			// Passing null as the display makes SWT use the display of the current thread for the
			// busy cursor.
			BusyIndicator.showWhile(null, new Runnable() {

				public void run() {
					internalExecute();
				}
			});
		} else {
			internalExecute();
		}

	}

	private void internalExecute() {
		if (!computed)
			compute();
		if (changed) {
			// Without a root element there is no updater, so nothing is applied and undoOperations
			// stays null, which makes undo and redo do nothing.
			if (embeddedSubprocess.getRootElement() == null) {
				return;
			}
			// The helper reads figure bounds through the viewer's edit part registry and requires
			// a GraphicalViewer.
			if (!(getEditPartViewer() instanceof GraphicalViewer)) {
				new Exception("Invalid EditPartViewer").printStackTrace();
				return;
			}
			MFUpdater updater = embeddedSubprocess.getRootElement().getModelUpdater();
			// prepareToSetAttribute only queues changes; nothing reaches the model until update()
			// runs below, so the flag and all moves form one undoable step.
			updater.prepareToSetAttribute(embeddedSubprocess, EXPANDED_ATTR_NAME, newExpandedAttrValue);

			Pair<Map<IMFElement, Integer>, Map<IMFElement, Integer>> pair = ExpandCollapseEmbeddedProcessHelper.getElementsToMove(
				embeddedSubprocess, (GraphicalViewer) getEditPartViewer(), expand);

			Map<IMFElement, Integer> rightMoving = pair.first;
			Map<IMFElement, Integer> downMoving = pair.second;

			for (Map.Entry<IMFElement, Integer> entry : rightMoving.entrySet()) {
				// Coordinates are clamped at 0, e.g. an element at x=50 pulled left by 200 would
				// get -150 and is written as "0".
				updater.prepareToSetAttribute(entry.getKey(), "gr:x", Integer.toString(Math.max(0, entry.getValue())));
			}
			for (Map.Entry<IMFElement, Integer> entry : downMoving.entrySet()) {
				updater.prepareToSetAttribute(entry.getKey(), "gr:y", Integer.toString(Math.max(0, entry.getValue())));
			}

			// The first list of the pair holds the redo operations and the second holds the undo
			// operations.
			Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update();
			redoOperations = undoRedoOperations.first;
			undoOperations = undoRedoOperations.second;
			if (redoOperations != null) {
				reveal(embeddedSubprocess);
			}
		} else {
			return;
		}
	}

	public void undo() {
		if (showBusyIndicator) {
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
		// Undo and redo act only if execute actually recorded operations for a real change.
		if (changed && undoOperations != null) {
			executeOperations(undoOperations);
			endOperationSession();
			reveal(embeddedSubprocess);
		}
	}

	public void redo() {
		if (showBusyIndicator) {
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
		if (changed && redoOperations != null) {
			executeOperations(redoOperations);
			endOperationSession();
			reveal(embeddedSubprocess);
		}
	}

	public void setShowBusyIndicator(boolean showBusyIndicator) {
		this.showBusyIndicator = showBusyIndicator;
	}
}
