/*
 * Makes an element's children of one kind match a list of values and stores their ids, in list
 * order, in an order attribute. execute keeps children whose value is still listed and who have an
 * id, deletes the others, creates children with fresh ids for missing values, then writes the
 * space-separated id list and runs the update. Undo and redo replay the recorded operations and
 * remove or re-add the created children themselves.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public final class UpdateIdListPropertyCommand extends AbstractMFCommand {

	private final Class<? extends IMFElement> publicClass;

	private final IMFElement element;

	/**
	 * Name of the attribute on element that receives the ordered, space-separated child ids.
	 */
	private String orderAttrName;

	private final String childName;

	private final String childAttrName;

	private final List<String> newValues = new ArrayList<String>();

	@SuppressWarnings("unused")
	private List<IMFElement> oldSubElems;

	private List<IMFElement> toBeDeleted = new ArrayList<IMFElement>();

	/**
	 * Children created by execute, which undo deletes and redo adds back.
	 */
	private List<IMFElement> toBeAdded = new ArrayList<IMFElement>();

	private List<IMFOperation> undoOperations;

	private List<IMFOperation> redoOperations;

	public UpdateIdListPropertyCommand(IMFElement element, String orderAttrName,
			List<String> newValues, String childName, String childAttrName, Class<? extends IMFElement> publicClass) {
		
		super(element);
		
		this.element = element;
		this.childName = childName;
		this.childAttrName = childAttrName;
		// Duplicates are dropped, keeping the first occurrence's place; for example [a, b, a]
		// becomes [a, b].
		for (String newValue : newValues) {
			if (!this.newValues.contains(newValue)) {
				this.newValues.add(newValue);
			}
		}
		this.publicClass = publicClass;
		this.orderAttrName = orderAttrName;

	}

	@Override
	public final void execute() {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		MFUpdater updater = getRootElement().getModelUpdater();
		oldSubElems = element.selectElements(childName);
		// 1. determino l'insieme degli elementi da salvare/aggiungere
		Map<String, String> valueToId = new HashMap<String, String>();
		for (IMFElement oldSubElem : oldSubElems) {
			// A child without an id, or whose value is no longer listed, is deleted; every other
			// child maps its value to its id.
			if (oldSubElem.valueOf("@id").equals(StringUtils.EMPTY)
					|| !(this.newValues.contains(oldSubElem.valueOf("@" + childAttrName)))) {
				toBeDeleted.add(oldSubElem);
			}
			else {
				valueToId.put(oldSubElem.valueOf("@" + childAttrName), oldSubElem.valueOf("@id"));
			}
		}
		for (String newValue : this.newValues) {
			// The value is placed inside quotes in the path used to find an existing child, and a
			// child already marked for deletion does not count as found.
			IMFElement child = element.selectSingleElement("./" + childName + "[@" + childAttrName + "='" + newValue + "']");
			if (child == null || toBeDeleted.contains(child)) {
				IMFElement newSubElem = createGenericElement(publicClass, this.childName, getModelId());
				// The new id comes from the root's id provider, based on element's own id and the
				// child type.
				String id = element.getRootElement().getIdProvider().getFirstFreeId(element.valueOf("@id"), publicClass, null, true).idValue;
				setAttribute(newSubElem, "id", id);
				setAttribute(newSubElem, childAttrName, newValue);
				toBeAdded.add(newSubElem);
				// The new id is also mapped so the order list can include it.
				valueToId.put(newValue, id);
			}
		}
		// 2. trasformo in operazioni
		for (IMFElement child : toBeDeleted) {
			updater.prepareToDelete(child, getClass(), debugInfo);
		}
		for (IMFElement child : toBeAdded) {
			// New children are attached with addChild, and undo and redo deal with them directly.
			addChild(child, element, null);
		}
		// 3. cambio l'ordine
		List<String> orderIds = new ArrayList<String>();
		// Ids follow the deduplicated value order; for example values [x, y] mapped to ids "3" and
		// "7" give "3 7".
		for (String newValue : newValues) {
			orderIds.add(valueToId.get(newValue));
		}
		String newOrderAttrValue = StringUtils.join(orderIds, " ");
		updater.prepareToSetAttribute(element, orderAttrName, newOrderAttrValue, getClass(), debugInfo);
		updater.prepareToPostUpdate(element, getClass(), debugInfo);
		RedoUndoOperations undoRedoOperations = updater.update(false);
		redoOperations = undoRedoOperations.getRedoOperations();
		undoOperations = undoRedoOperations.getUndoOperations();
		endOperationSession();
	}

	@Override
	public final void undo() {
		if (!CollectionUtils.isEmpty(undoOperations)) {
			// Recorded undo operations run first, then the created children are removed.
			executeOperations(undoOperations);
		}
		for (IMFElement child : toBeAdded) {
			delete(child);
		}
		endOperationSession();
	}

	@Override
	public final void redo() {
		// Reverse order of undo: created children are added back before the redo operations are
		// replayed.
		for (IMFElement child : toBeAdded) {
			addChild(child, element, null);
		}
		if (!CollectionUtils.isEmpty(redoOperations)) {
			executeOperations(redoOperations);
		}
		endOperationSession();

	}

}
