/*
 * Rebuilds a unit element's sort sub-elements, each holding a reference in attrName and an "order"
 * value, through the model's MFUpdater. Execute marks the old children with prepareToDelete,
 * creates, attaches and reports each new child with added, then calls update, whose Pair gives
 * redo operations first and undo operations second. Undo runs the undo operations and then deletes
 * the new children; redo re-attaches the new children and then runs the redo operations. The
 * changed flag set by execute decides whether undo and redo do anything.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.ui.dialogs.SortAttributeInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public final class UpdateSortAttributesPropertyCommand extends
		AbstractMFCommand {

	private IMFElement unitElem;
	private String elemName;
	private String attrName;

	private List<SortAttributeInfo> newSortAtts;
	private boolean changed;
	private List<IMFElement> newSubElems;
	private List<IMFOperation> undoOperations;
	private List<IMFOperation> redoOperations;

	public UpdateSortAttributesPropertyCommand(IMFElement unitElem,
			List<SortAttributeInfo> newSortAtts, String elemName,
			String attrName) {
		super(unitElem);
		this.unitElem = unitElem;
		this.elemName = elemName;
		this.attrName = attrName;
		this.newSortAtts = newSortAtts;
	}

	@Override
	public final void execute() {
		MFUpdater updater = this.rootElem.getRootElement()
				.getModelUpdater();
		List<IMFElement> oldSubElems = unitElem.selectElements(elemName);
		// Reset so that running execute again works out the flag afresh.
		changed = false;
		for (IMFElement oldSubElem : oldSubElems) {
			updater.prepareToDelete(oldSubElem);
		}

		newSubElems = new ArrayList<IMFElement>();
		for (SortAttributeInfo sortAttr : newSortAtts) {
			IMFElement newSubElem = createGenericElement(IUnitSubElement.class,
					elemName, getModelId());
			// The reference comes from the ref field and the order from getOrder.
			setAttribute(newSubElem, attrName, sortAttr.ref);
			setAttribute(newSubElem, "order", sortAttr.getOrder());
			addChild(newSubElem, unitElem, null);
			updater.added(newSubElem);
			newSubElems.add(newSubElem);
		}
		// The unit is registered only after all new children are attached, so update sees the
		// finished set.
		updater.prepareToPostUpdate(unitElem);
		Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater
				.update();
		redoOperations = undoRedoOperations.first;
		undoOperations = undoRedoOperations.second;
		// newSubElems is empty only when newSortAtts is, so with no sort attributes and no redo
		// operations the command counts as unchanged, reveals nothing, and makes undo and redo
		// no-ops.
		changed = !redoOperations.isEmpty()
				|| !CollectionUtils.isEmpty(newSubElems);

		if (!changed) {
			return;
		}
		reveal(unitElem);
	}

	public void undo() {
		if (!(changed && (!(CollectionUtils.isEmpty(undoOperations))
				|| !CollectionUtils.isEmpty(newSubElems)))) {
			return;
		}
		// Undo operations run before the new children are removed; redo works in the reverse
		// order.
		executeOperations(undoOperations);
		for (IMFElement newSubElem : newSubElems) {
			delete(newSubElem);
		}
		endOperationSession();
		reveal(unitElem);
	}

	public void redo() {
		if (!(changed && (!(CollectionUtils.isEmpty(redoOperations))
				|| !CollectionUtils.isEmpty(newSubElems)))) {
			return;
		}
		for (IMFElement newSubElem : newSubElems) {
			addChild(newSubElem, unitElem, null);
		}
		executeOperations(redoOperations);
		endOperationSession();
		reveal(unitElem);
	}
}
