/*
 * Builds an undoable command piece by piece: each add, delete or attribute change is applied to
 * the model at once, and a matching pair of operations is recorded, the forward one in the redo
 * list and its inverse at the front of the undo list. Because the changes are already in place,
 * execute only closes the operation session, while redo and undo replay their lists and then close
 * it. The dirty flag records whether any recorded change was made.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class MFCompositeCommand extends AbstractMFCommand {

	private final String modelId;

	private List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();
	private List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();
	/**
	 * Set by every method that records an operation; setAttributeValue and setTextContent leave it
	 * unchanged.
	 */
	private boolean dirty = false;

	public MFCompositeCommand(IMFElement refElem) {
		super(refElem);
		modelId = refElem.getModelId();
	}

	@Override
	public void execute() {
		// The changes were applied as they were added, so there is nothing left to run here.
		endOperationSession();
	}

	@Override
	public final void redo() {
		for (IMFOperation op : redoOperations) {
			op.execute();
		}
		endOperationSession();
	}

	@Override
	public final void undo() {
		for (IMFOperation op : undoOperations) {
			op.execute();
		}
		endOperationSession();
	}

	public IMFElement addElement(Class<? extends IMFElement> elementClass, IMFElement parent) {
		String parentId = MFElementHelper.getParentId(parent);
		// Asks the root's id provider for the first free id of this class under the parent's id;
		// when it returns null, the new element gets no id attribute.
		IMFIdProvider.FirstFreeId firstFreeId = parent.getRootElement().getIdProvider().getFirstFreeId(parentId, elementClass, null, true);
		String id = firstFreeId != null ? firstFreeId.idValue : null;

		return addElement(elementClass, parent, null, id);
	}

	public IMFElement addElement(Class<? extends IMFElement> elementClass, IMFElement parent, IMFElement nextSibling) {
		String parentId = MFElementHelper.getParentId(parent);
		IMFIdProvider.FirstFreeId firstFreeId = parent.getRootElement().getIdProvider().getFirstFreeId(parentId, elementClass, null, true);
		String id = firstFreeId != null ? firstFreeId.idValue : null;

		return addElement(elementClass, parent, nextSibling, id);
	}

	public IMFElement addElement(Class<? extends IMFElement> elementClass, IMFElement parent, IMFElement nextSibling, String id) {
		dirty = true;

		IMFElement element = createElement(elementClass, modelId);

		// A null, empty or whitespace-only id leaves the new element without an id attribute.
		if (!StringUtils.isBlank(id)) {
			setAttribute(element, "id", id);
		}

		// add the new element to the parent
		IMFOperation addChild = new AddChildMFOperation(element, parent, nextSibling, getRootElement());
		// Deleting this same element is the inverse that undo runs.
		IMFOperation deleteChild = new DeleteMFOperation(element, getRootElement());

		addChild.execute();
		addOperation(addChild, deleteChild);

		return element;
	}

	public IMFElement addElement(Class<? extends IMFElement> elementClass, IMFElement parent, String id) {
		return addElement(elementClass, parent, null, id);
	}

	public IMFElement addGenericElement(Class<? extends IMFElement> publicClass, String elementName, String idPrefix, IMFElement parent) {
		dirty = true;

		IMFElement element = createGenericElement(publicClass, elementName, modelId);

		if (!StringUtils.isBlank(idPrefix)) {
			String parentId = MFElementHelper.getParentId(parent);
			// Here the free id is looked up by the given prefix rather than by the element class.
			setAttribute(element, "id", parent.getRootElement().getIdProvider().getFirstFreeId(parentId, idPrefix, null, true).idValue);
		}

		// add the new element to the parent
		IMFOperation addChild = new AddChildMFOperation(element, parent, null, getRootElement());
		IMFOperation deleteChild = new DeleteMFOperation(element, getRootElement());

		addChild.execute();
		addOperation(addChild, deleteChild);

		return element;
	}

	public void deleteElement(IMFElement element) {
		dirty = true;

		IMFOperation deleteChild = new DeleteMFOperation(element, getRootElement());
		// The parent and next sibling are read before the delete runs, so undo can re-add the element in its place.
		IMFOperation addChild = new AddChildMFOperation(element, element.getParentElement(), element.getNextSiblingElement(), getRootElement());
		deleteChild.execute();
		addOperation(deleteChild, addChild);
	}

	public void changeAttributeValue(IMFElement element, String attr, String value) {
		dirty = true;

		// get old attribute value
		String oldValue = element.valueOf("@" + attr);

		SetAttributeMFOperation redoSetAttr = new SetAttributeMFOperation(element, attr, value, getRootElement());
		// The old value read above is captured in this operation, so undo restores it.
		SetAttributeMFOperation undoSetAttr = new SetAttributeMFOperation(element, attr, oldValue, getRootElement());

		redoSetAttr.execute();
		addOperation(redoSetAttr, undoSetAttr);
	}

	/**
	 * Writes the attribute directly on the element, which must be an MFElement, without recording
	 * an operation, so redo and undo do not replay it.
	 */
	public void setAttributeValue(IMFElement element, String attribute, String value) {
		((MFElement) element).setAttribute(attribute, value);
	}

	public void setTextContent(IMFElement elem, String text) {
		super.setText(elem, text);
	}

	/**
	 * Example: recording add A, then add B, gives redo [add A, add B] and undo [delete B, delete
	 * A], so undo reverses the changes in the opposite order.
	 */
	protected final void addOperation(IMFOperation redoOperation, IMFOperation undoOperation) {
		redoOperations.add(redoOperation);
		undoOperations.add(0, undoOperation);
	}

	public final boolean isDirty() {
		return dirty;
	}

}
