package com.cyderex.commons.mf.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import java.util.Collection;
import java.util.List;

/**
 * Wrapper command for <code>MFUpdater</code>'s "post-update" feature (a delayed
 * invocation of the <code>update</code> method). The "post-update" elements
 * are passed to the model updater of the root element, and the operations
 * produced by the update are collected as redo/undo operations of this
 * command.
 */
public final class InvokePostUpdateCommand extends AbstractOperationsCommand {

	/**
	 * Every element here belongs to the root element given to the constructor; the constructor
	 * checks this.
	 */
	private final Collection<IMFElement> postUpdateElements;
	
	// whether MFUpdater.endSession() has to be called on the passed elements
	private final boolean callEndSession;

	/**
	 * Constructor.
	 * 
	 * @param rootElement
	 *            the model's root element
	 * @param postUpdateElements
	 *            the "post-update" elements
	 * @param callEndSession
	 *            whether <code>MFUpdater.endSession()</code> has to be called on
	 *            the passed elements
	 * @param showBusyIndicator
	 *            whether show theBusyIndicator while executing or not
	 */
	public InvokePostUpdateCommand(IMFRootElement rootElement, Collection<IMFElement> postUpdateElements, boolean callEndSession, boolean showBusyIndicator) {
		super(rootElement, showBusyIndicator);
		this.callEndSession = callEndSession;
		this.postUpdateElements = postUpdateElements;
		// Rejects a null collection before the loop below iterates it.
		Preconditions.checkNotNull(postUpdateElements);
		/*
		 * check that each element belongs to the given root element
		 */
		for (IMFElement element : postUpdateElements) {
			IMFRootElement re = element.getRootElement();
			Preconditions.checkNotNull(re);
			// Identity comparison: an element from another model with an equal root still fails
			// with IllegalStateException.
			Preconditions.checkState(re == rootElement);
		}
	}

	/*
	 * Executable only when there are "post-update" elements.
	 * 
	 * @see com.cyderex.commons.mf.ui.commands.AbstractOperationsCommand#canExecute()
	 */
	@Override
	public boolean canExecute() {
		// An empty collection makes the command non-executable, and doExecute asserts this.
		return !postUpdateElements.isEmpty();
	}

	@Override
	protected void doExecute(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		Preconditions.checkState(canExecute());
		/*
		 * Get the file's model updater in order to update the
		 * "update required" elements
		 */
		MFUpdater updater = rootElement.getModelUpdater();
		// The elements must be prepared before update() runs on the same updater.
		updater.prepareToPostUpdate(postUpdateElements, getClass(), debugInfo);
		/*
		 * Perform the updates.
		 */
		RedoUndoOperations postUpdateOperations = updater.update(callEndSession);
		redoOperations.addAll(postUpdateOperations.getRedoOperations());
		// Undo steps go to the front so that they run before any undo steps already in the list,
		// reversing the execution order.
		undoOperations.addAll(0, postUpdateOperations.getUndoOperations());
	}

}
