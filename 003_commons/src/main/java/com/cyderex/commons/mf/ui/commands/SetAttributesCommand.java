/*
 * Sets several attributes of one element from a name to value map, deciding once whether anything
 * differs from the current values. execute queues each map entry on the root's updater, runs the
 * update and keeps the resulting redo and undo operation lists, which undo and redo replay later.
 * Every step does nothing when no value differs.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

/**
 * @deprecated use SetAttributesBulkCommand
 *
 */
@Deprecated
public final class SetAttributesCommand extends AbstractMFCommand {
	private final IMFElement modelElem;
	/**
	 * The caller's map is kept by reference, and a null map becomes an empty one, which means no
	 * change.
	 */
	private final Map<String, String> newValues;
	private final Map<String, String> oldValues;
	/**
	 * Set by compute so that the change decision is made only once, on the first canExecute or
	 * execute call; later changes to the model do not alter it.
	 */
	private boolean computed;
	private boolean changed;
	private List<IMFOperation> undoOperations;
	private List<IMFOperation> redoOperations;

	public SetAttributesCommand(IMFElement modelElem, Map<String, String> attributesValues, String modelId, EditPartViewer viewer) {
		super(modelElem);
		this.modelElem = modelElem;
		newValues = attributesValues != null ? attributesValues : new HashMap<String, String>();
		oldValues = new HashMap<String, String>();
		setEditPartViewer(viewer);
		
		// Printed on each construction as a trace line.
		MFDebugHelper.printOutTraceLine("Use "+SetAttributesBulkCommand.class+" instead of this class\n"); 
	}

	@Override
    public boolean canExecute() {
		if (!computed) {
			compute();
		}
		return changed;
	}

	/**
	 * Records each current value and marks a change when any new value differs, with null or empty
	 * new values treated as ""; for example current "5" against new "5" and current "" against new
	 * null both leave changed false.
	 */
	private final void compute() {
		Iterator<String> iterator = newValues.keySet().iterator();

		while (iterator.hasNext()) {
			String qName = iterator.next();
			String newValue = newValues.get(qName);
			String oldValue = modelElem.valueOf("@" + qName); //$NON-NLS-1$
			oldValues.put(qName, oldValue);

			if (!(oldValue.equals(StringUtils.defaultIfEmpty(newValue, "")))) { //$NON-NLS-1$
				changed = true;
			}
		}

		computed = true;
	}

	@Override
	public void execute() {
		if (!computed) {
			compute();
		}

		if (changed) {
			// Without a root element nothing is queued, both operation lists stay null, and undo
			// and redo do nothing.
			if (modelElem.getRootElement() != null) {
				MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
				MFUpdater updater = modelElem.getRootElement().getModelUpdater();
				Iterator<String> iterator = newValues.keySet().iterator();

				while (iterator.hasNext()) {
					String qName = iterator.next();
					String newValue = newValues.get(qName);
					// Every entry in the map is queued, including ones whose value is unchanged.
					updater.prepareToSetAttribute(modelElem, qName, newValue, getClass(), debugInfo);
				}

				RedoUndoOperations undoRedoOperations = updater.update(true);
				redoOperations = undoRedoOperations.getRedoOperations();
				undoOperations = undoRedoOperations.getUndoOperations();
			}

			// The element is revealed only when the update produced redo operations.
			if (redoOperations != null) {
				reveal(modelElem);
			}

		}
	}

	@Override
	public void undo() {
		// Undo and redo only act after an execute that changed something and recorded operations.
		if (changed && undoOperations != null) {
			executeOperations(undoOperations);
			endOperationSession();
			reveal(modelElem);
		}
	}

	@Override
	public void redo() {
		if (changed && redoOperations != null) {
			executeOperations(redoOperations);
			endOperationSession();
			reveal(modelElem);
		}
	}
}
