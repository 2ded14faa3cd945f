/*
 * Resets one attribute to "" on a group of elements through the model updater and collects undo
 * and redo lists. compute runs once: it records old values and takes the root and updater from the
 * first element that has a root. execute then runs one update per element and appends its
 * operations.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPartViewer;

public final class ResetAttributeCommand extends AbstractMFCommand {

	private Collection<IMFElement> modelElems;
	private String qname;
	private Map<IMFElement, String> oldValues;
	private MFUpdater updater;
	private boolean computed;
	private boolean changed;
	private List<IMFOperation> undoOperations;
	private List<IMFOperation> redoOperations;

	public ResetAttributeCommand(Collection<IMFElement> modelElems, String qname, String modelId, EditPartViewer viewer) {
		super(modelId);
		// An unmodifiable view, so later changes to the caller's collection still show through it.
		this.modelElems = Collections.unmodifiableCollection(modelElems);
		this.oldValues = new HashMap<IMFElement, String>();
		this.qname = qname;
		setEditPartViewer(viewer);
	}

	public boolean canExecute() {
		if (!computed) {
			compute();
		}
		return changed;
	}

	private final void compute() {
		undoOperations = new ArrayList<IMFOperation>();
		redoOperations = new ArrayList<IMFOperation>();
		if (modelElems != null && !modelElems.isEmpty()) {
			for (Iterator<IMFElement> it = modelElems.iterator(); it.hasNext();) {
				IMFElement elem = it.next();
				// changed depends only on this map being non-empty, so an attribute that is
				// already "" still counts as a change.
				oldValues.put(elem, elem.valueOf("@" + qname));
				// Only the first rooted element sets the root and updater; elements from other
				// roots are still updated through that updater.
				if (updater == null && elem.getRootElement() != null) {
					setRootElement(elem.getRootElement());
					updater = elem.getRootElement().getModelUpdater();
				}
			}
		}
		changed = !oldValues.isEmpty();
		computed = true;
	}

	public void execute() {
		if (!computed) {
			compute();
		}
		if (changed) {
			MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
			// With no rooted element, updater stays null and the lists stay empty, yet changed is
			// true, so undo and redo replay empty lists and still end a session.
			if (updater != null) {
				for (Iterator<IMFElement> it = modelElems.iterator(); it.hasNext();) {
					IMFElement elem = it.next();
					// Updated one element at a time, appending each element's operations in
					// iteration order to both lists.
					updater.prepareToSetAttribute(elem, qname, "", getClass(), debugInfo);
					RedoUndoOperations undoRedoOperations = updater.update(true);
					redoOperations.addAll(undoRedoOperations.getRedoOperations());
					undoOperations.addAll(undoRedoOperations.getUndoOperations());
				}
			}
			// Elements are revealed only if the updates produced operations.
			if (!redoOperations.isEmpty()) {
				reveal();
			}
		}
	}

	public void undo() {
		if (changed && undoOperations != null) {
			executeOperations(undoOperations);
			endOperationSession();
			reveal();
		}
	}

	public void redo() {
		if (changed && redoOperations != null) {
			executeOperations(redoOperations);
			endOperationSession();
			reveal();
		}
	}

	private void reveal() {
		for (Iterator<IMFElement> it = modelElems.iterator(); it.hasNext();) {
			IMFElement elem = it.next();
			reveal(elem);
		}
	}

}
