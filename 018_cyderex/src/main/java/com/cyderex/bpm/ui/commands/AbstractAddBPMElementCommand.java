/*
 * Creates one model element of the configured type, inserts it under a parent and records undo and
 * redo steps for the insert. executeCreation resolves the parent through overridable hooks, builds
 * the element with id, name and uuid, and adds it as a child. When a next sibling and an ordering
 * attribute are given, it also puts the new id into the parent's ordering list. Each executed
 * change is paired with its inverse in the shared operations store, together with any subclass
 * post-update operations. undo and redo replay those stored lists and then select the remembered
 * element.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.IMFCreationCommandHelper;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public abstract class AbstractAddBPMElementCommand extends SelectionCommand implements IMFCreationCommandHelper {
	private final Class<? extends IMFElement> publicType;
	private final String elementLabel;

	/**
	 * The store is created once and never replaced, so each executeCreation call on this command
	 * appends to it instead of resetting it.
	 */
	private final RedoUndoOperations operations = new RedoUndoOperations();
	private IMFElement parent;
	private IMFElement selectedElement;
	private IMFElement newElement;
	private IMFElement nextSibling;
	private String orderAttrName;

	public AbstractAddBPMElementCommand(Class<? extends IMFElement> publicType, String modelId) {
		super(modelId);
		this.publicType = publicType;
		Assert.isNotNull(publicType);
		this.elementLabel = BPMElementLabelProvider.getGenericText(publicType);
	}

	public final void setNextSibling(IMFElement nextSibling, String orderAttrName) {
		this.nextSibling = nextSibling;
		// A null attribute name becomes an empty string, which the blank check in executeCreation
		// treats as "no reordering".
		this.orderAttrName = StringUtils.defaultString(orderAttrName);
	}

	/**
	 * This method can be overridden to program a check for understanding if the
	 * element reported as method parameter is a suitable parent for the new
	 * element.
	 * @param targetModel
	 *            the parent of the new element to create
	 * @return true if the new element can be added to the parent
	 */
	public boolean canAddTo(IMFElement targetModel) {
		// Refuses every target by default, so a subclass must override this to accept any parent.
		return false;
	}

	@Override
	public final boolean canPreExecute() {
		return canExecute();
	}

	public Pair<IMFElement, String> createElement(IMFElement parent, IMFRootElement rootElement) {
		// An already set root is kept; the argument is used only the first time.
		if (rootElem == null) {
			setRootElement(rootElement);
		}
		IMFElement newElement = createElement(this.publicType, getModelId());
		Pair<String, Integer> id = 
			rootElement.getIdProvider().getFirstFreeId(MFElementHelper.getParentId(parent), this.publicType, null, true);
		// If the provider returns no id, the element gets no id, name or uuid, and the returned
		// pair carries a null id.
		String newId = id != null ? id.first : null;
		if (newId != null) {
			setAttribute(newElement, "id", newId);
			setAttribute(newElement, "name", new StringBuilder(String.valueOf(elementLabel)).append(" ").append(id.second).toString().trim());
			setAttribute(newElement, "uuid", BPMHelper.computeUUID(newElement));
		}
		fillNewElement(newElement, parent);
		return new Pair<IMFElement, String>(newElement, newId);
	}

	protected IMFElement computeParent() {
		// A parent is derived only when exactly one element is selected; an empty or multiple
		// selection gives null.
		if (getSelection() != null && getSelection().size() == 1) {
			return getSingleSelectedModel();
		}
		return null;
	}

	protected IMFElement computeSelectedElement() {
		return null;
	}

	protected IMFElement computeParentForExecution(IMFElement parent) {
		return parent;
	}

	@Override
	public final void execute() {
		// The root comes from a previously created element if there is one; on the first run it is
		// null, so executeCreation takes it from the parent.
		newElement = executeCreation(parent, nextSibling, orderAttrName,
				newElement != null ? newElement.getRootElement() : null, operations);
		// An empty store means nothing was created, so the label and the direct edit are skipped.
		if (operations == null || operations.isEmpty()) {
			return;
		}
		endOperationSession();
		this.setLabel(new StringBuilder("Add ").append(elementLabel).toString());
		directEdit(newElement);
	}

	public final IMFElement executeCreation(IMFElement parent, IMFElement nextSibling, String orderAttrName,
			RedoUndoOperations operations) {
		return executeCreation(parent, nextSibling, orderAttrName, null, operations);
	}

	public final IMFElement executeCreation(IMFElement parent, IMFElement nextSibling, String orderAttrName,
			IMFRootElement rootElem, RedoUndoOperations operations) {
		// selectedElement is what undo selects afterwards; when the hook gives nothing, it falls
		// back to the resolved parent.
		selectedElement = computeSelectedElement();
		if (parent == null) {
			parent = computeParent();
		}
		// The execution hook is applied even to a parent passed in by the caller.
		parent = computeParentForExecution(parent);
		if (selectedElement == null) {
			selectedElement = parent;
		}

		if (rootElem == null) {
			// The parent must be non-null here; a null parent from both the caller and
			// computeParent fails on this call.
			rootElem = parent.getRootElement();
			setRootElement(rootElem);
		}
		Pair<IMFElement, String> pair = createElement(parent, rootElem.getRootElement());
		IMFElement newElement = pair.first;
		String newElementId = pair.second;

		// The add is executed at once and stored as a redo step, while its matching delete is only
		// stored, for undo.
		IMFOperation addOp = new AddChildMFOperation(newElement, parent, nextSibling, rootElem);
		addOp.execute();

		IMFOperation delOp = new DeleteMFOperation(newElement, rootElem);
		operations.addRedoOperation(addOp);
		operations.addUndoOperation(delOp);

		// Example: ordering "a b c" with next sibling "b" and new id "n" becomes "a n b c"; if "b"
		// is not in the list, the value stays the same and no operation is recorded.
		if (nextSibling != null && !StringUtils.isBlank(orderAttrName)) {
			String oldOrderAttrValue = parent.valueOf('@' + orderAttrName);
			String nextSiblingId = nextSibling.valueOf("@id");
			List<String> newValues = new ArrayList<String>();
			for (String s : StringUtils.split(oldOrderAttrValue)) {
				if (nextSiblingId.equals(s)) {
					newValues.add(newElementId);
				}
				newValues.add(s);
			}
			String newOrderAttrValue = StringUtils.join(newValues, ' ');
			// The old value is kept in a separate operation so that undo restores the exact
			// previous ordering string.
			if (!newOrderAttrValue.equals(oldOrderAttrValue)) {
				IMFOperation changeOrderingOp = new SetAttributeMFOperation(parent, orderAttrName, newOrderAttrValue,
						rootElem);
				changeOrderingOp.execute();

				IMFOperation changeOrderingUndoOp = new SetAttributeMFOperation(parent, orderAttrName, oldOrderAttrValue,
						rootElem);

				operations.addRedoOperation(changeOrderingOp);
				operations.addUndoOperation(changeOrderingUndoOp);

			}

		}

		// The hook's first list is appended to redo and its second list to undo; this method does
		// not execute them.
		Pair<List<IMFOperation>, List<IMFOperation>> postOperations = executePostUpdate(newElement, parent);
		if (postOperations != null) {
			operations.addRedoOperations(postOperations.first);
			operations.addUndoOperations(postOperations.second);
		}
		return newElement;
	}

	protected Pair<List<IMFOperation>, List<IMFOperation>> executePostUpdate(IMFElement newElement, IMFElement parent) {
		return null;
	}

	protected void fillNewElement(IMFElement newElement, IMFElement parent) {
	}

	@Override
	public final void undo() {
		if (operations != null && !operations.isEmpty()) {
			executeOperations(operations.getUndoOperations());
		}
		endOperationSession();
		// Reselects the parent, or the element chosen by computeSelectedElement, because the new
		// element no longer exists after undo.
		select(selectedElement);
	}

	@Override
	public final void redo() {
		if (operations != null && !operations.isEmpty()) {
			executeOperations(operations.getRedoOperations());
		}
		endOperationSession();
		select(newElement);
	}

}
