package com.cyderex.commons.mf.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.Collection;
import java.util.List;

/**
 * Each helper executes its redo operation immediately and appends it to the redo list. It inserts
 * the undo at index 0, so replaying the undo list reverses the redo order.
 */
public final class Operations {

	/*
	 * Constructors
	 */

	private Operations() {
	}

	/*
	 * Public methods
	 */

	/**
	 * Add a node
	 * 
	 * @param elem
	 * @param parent
	 * @param refModelElem
	 * @param afterMode
	 * @param operations
	 */
	public static void addNode(IMFElement elem, IMFElement parent, IMFElement refModelElem, boolean afterMode,
			RedoUndoOperations operations, IMFRootElement rootElement) {
		addNode(elem, parent, refModelElem, afterMode, operations.getUndoOperations(), operations.getRedoOperations(),
				rootElement);
	}

	/**
	 * Add a node
	 * 
	 * @param elem
	 * @param parent
	 * @param refModelElem
	 * @param afterMode
	 * @param undoOperations
	 * @param redoOperations
	 */
	public static void addNode(IMFElement elem, IMFElement parent, IMFElement refModelElem, boolean afterMode,
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement) {
		// Operation undo
		undoOperations.add(0, new DeleteMFOperation(elem, rootElement));

		// Check
		Preconditions.checkState(elem.getParentElement() == null, "Element already added"); //$NON-NLS-1$

		// Operation redo
		AddChildMFOperation redoOp = new AddChildMFOperation(elem, parent, refModelElem, rootElement);
		// afterMode selects the side of refModelElem on which the element is inserted.
		redoOp.setAfterMode(afterMode);
		redoOp.execute();
		redoOperations.add(redoOp);
	}

	/**
	 * Do a removal
	 * 
	 * @param elementsToRemove
	 * @param operations
	 * @return
	 */
	public static boolean removeNodes(Collection<? extends IMFElement> elementsToRemove, RedoUndoOperations operations,
			IMFRootElement rootElement) {
		// Null or empty input records nothing and returns false.
		if (elementsToRemove == null || elementsToRemove.isEmpty()) {
			return false;
		}

		// Each element is removed before the next one is looked at. Removing A and then its next
		// sibling B gives undo [addB, addA before B], so B is back in place when A is reinserted.
		for (IMFElement elementToRemove : elementsToRemove) {
			removeNode(elementToRemove, operations, rootElement);
		}

		return true;
	}

	/**
	 * Remove an element
	 * 
	 * @param elementToRemove
	 * @param operations
	 * @return
	 */
	public static boolean removeNode(IMFElement elementToRemove, RedoUndoOperations operations,
			IMFRootElement rootElement) {
		return removeNode(elementToRemove, operations.getUndoOperations(), operations.getRedoOperations(), rootElement);
	}

	/**
	 * Remove an element
	 * 
	 * @param elementToRemove
	 * @param undoOperations
	 * @param redoOperations
	 * @return
	 */
	public static boolean removeNode(IMFElement elementToRemove, List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement) {
		// Parent and next sibling are read before the delete executes, so that undo can put the
		// element back at the same position.
		IMFElement oldParent = elementToRemove.getParentElement();
		IMFElement oldSibling = elementToRemove.getNextSiblingElement();

		// Operation undo
		undoOperations.add(0, new AddChildMFOperation(elementToRemove, oldParent, oldSibling, rootElement));

		// Operation redo
		DeleteMFOperation redoOp = new DeleteMFOperation(elementToRemove, rootElement);
		redoOp.execute();
		redoOperations.add(redoOp);

		return true;
	}

	/**
	 * An api for transferring elements
	 * 
	 * @param element
	 * @param newParent
	 * @param refModelElem
	 * @param afterMode
	 * @param undoOperations
	 * @param redoOperations
	 */
	public static void transfer(IMFElement element, IMFElement newParent, IMFElement refModelElem, boolean afterMode,
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement) {
		// Undo moves the element back under its old parent. Its position among the siblings is not
		// recorded.
		IMFElement oldParent = element.getParentElement();

		// Prepare transfer redo operation
		TransferMFOperation transferRedoOp = new TransferMFOperation(element, newParent, refModelElem, rootElement);
		transferRedoOp.setAfterMode(afterMode);

		// Prepare transfer undo operation
		TransferMFOperation transferUndoOp = new TransferMFOperation(element, oldParent, null, rootElement);

		transferRedoOp.execute();
		redoOperations.add(transferRedoOp);
		undoOperations.add(0, transferUndoOp);
	}

	/**
	 * Change an element
	 * 
	 * @param element
	 * @param attributeName
	 * @param newValue
	 * @param operations
	 * @return
	 */
	public static boolean changeAttributeValue(IMFElement element, String attributeName, String newValue,
			RedoUndoOperations operations, IMFRootElement rootElement) {
		return changeAttributeValue(element, attributeName, newValue, operations.getUndoOperations(),
				operations.getRedoOperations(), rootElement);
	}

	/**
	 * Change an element
	 * 
	 * @param element
	 * @param attributeName
	 * @param newValue
	 * @param undoOperations
	 * @param redoOperations
	 * @return
	 */
	public static boolean changeAttributeValue(IMFElement element, String attributeName, String newValue,
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement) {
		// A null newValue is compared as empty. An unchanged value records nothing and returns
		// false.
		String oldValue = element.valueOf("@" + attributeName); //$NON-NLS-1$
		if (oldValue.equals(Strings.nullToEmpty(newValue)))
			return false;

		// Undo
		undoOperations.add(0, new SetAttributeMFOperation(element, attributeName, oldValue, rootElement));

		// Redo
		IMFOperation redoOp = new SetAttributeMFOperation(element, attributeName, newValue, rootElement);
		redoOp.execute();
		redoOperations.add(redoOp);

		return true;
	}

	/**
	 * Post update an element
	 * 
	 * @param element
	 * @param undoOperations
	 * @param redoOperations
	 * @param callEndSession
	 * 
	 * @return
	 */
	public static boolean postUpdate(IMFElement element, List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement, boolean callEndSession, Class<?> sourceClass,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// Skips, if empty
		if (redoOperations.isEmpty()) {
			// With no redo operations there is no update() call, so endSession is skipped even
			// when callEndSession is true.
			return false;
		}

		MFUpdater updater = rootElement.getModelUpdater();
		updater.prepareToPostUpdate(element, sourceClass, debugInfo);
		// update() flushes everything pending in the root's updater, not only the changes for this
		// element.
		RedoUndoOperations undoRedoOperations = updater.update(callEndSession);

		if (undoRedoOperations.isEmpty()) {
			return false;
		}

		// Post-update redos run after the caller's redos. The post-update undo block goes in
		// front, keeping its internal order.
		redoOperations.addAll(undoRedoOperations.getRedoOperations());
		// Inverto l'ordine
		undoOperations.addAll(0, undoRedoOperations.getUndoOperations());

		return true;
	}

}
