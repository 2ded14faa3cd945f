/*
 * Replaces all children of one name under an element with one new child per value in a list, each
 * holding its value in one attribute. execute deletes the old children, creates and attaches the
 * new ones, runs the updater and keeps the redo and undo operation lists. Undo and redo replay
 * those lists and swap the old and new children back and forth themselves.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public final class UpdateListPropertyCommand extends AbstractMFCommand {

	private final Class<? extends IMFElement> publicClass;

	private final IMFElement unitElem;

	private final String elemName;

	private final String attrName;

	private final List<String> newValues;

	private List<IMFElement> oldSubElems;

	private List<IMFElement> newSubElems;

	private List<IMFOperation> undoOperations;

	private List<IMFOperation> redoOperations;

	public UpdateListPropertyCommand(IMFElement unitElem, List<String> newValues, String elemName, String attrName,
			Class<? extends IMFElement> publicClass) {
		super(unitElem);
		this.unitElem = unitElem;
		this.elemName = elemName;
		this.attrName = attrName;
		// Kept by reference and not deduplicated, so [a, a] yields two children.
		this.newValues = newValues;
		this.publicClass = publicClass;
	}

	@Override
	public final void execute() {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		MFUpdater updater = getRootElement().getModelUpdater();
		// The old children are kept so undo can attach them again.
		oldSubElems = unitElem.selectElements(elemName);
		for (IMFElement oldSubElem : oldSubElems) {
			delete(oldSubElem);
		}
		newSubElems = new ArrayList<IMFElement>();
		for (String s : this.newValues) {
			IMFElement newSubElem = createGenericElement(this.publicClass, this.elemName, getModelId());
			// Recorded so undo can remove and redo can re-attach these exact objects.
			this.newSubElems.add(newSubElem);
			// No id is given to the new children; only the value attribute is set.
			setAttribute(newSubElem, this.attrName, s);
			addChild(newSubElem, this.unitElem, null);
		}
		updater.prepareToPostUpdate(unitElem, getClass(), debugInfo);
		RedoUndoOperations undoRedoOperations = updater.update(true);
		redoOperations = undoRedoOperations.getRedoOperations();
		undoOperations = undoRedoOperations.getUndoOperations();
		endOperationSession();
	}

	@Override
	public final void undo() {
		if (!CollectionUtils.isEmpty(undoOperations)) {
			executeOperations(undoOperations);
		}
		// After the undo operations, new children are removed and the old ones reattached, in
		// their original order.
		for (IMFElement newSubElem : newSubElems) {
			delete(newSubElem);
		}
		for (IMFElement oldSubElem : oldSubElems) {
			addChild(oldSubElem, this.unitElem, null);

		}
		endOperationSession();
	}

	@Override
	public final void redo() {
		// Mirrors undo: old children go, new ones come back, and then the redo operations are
		// replayed.
		for (IMFElement oldSubElem : oldSubElems) {
			delete(oldSubElem);

		}
		for (IMFElement newSubElem : newSubElems) {
			addChild(newSubElem, this.unitElem, null);
		}
		if (!CollectionUtils.isEmpty(redoOperations)) {
			executeOperations(redoOperations);
		}
		endOperationSession();
	}

}
