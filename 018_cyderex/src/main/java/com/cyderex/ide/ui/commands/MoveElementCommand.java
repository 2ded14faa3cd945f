package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;

/**
 * Move element command.
 */
public class MoveElementCommand extends AbstractChangeGridStructureCommand {

	/**
	 * oldParent and oldSibling are captured in execute, not in the constructor.
	 */
	private IMFElement sourceElem, newParent, newSibling, oldParent, oldSibling;

	/**
	 * Class constructor.
	 * 
	 * @param sourceElem
	 *            the source element
	 * @param newParent
	 *            the new parent
	 * @param newSibling
	 *            the new next sibling of the moved element
	 */
	public MoveElementCommand(IMFElement sourceElem, IMFElement newParent, IMFElement newSibling) {
		super(sourceElem);
		setLabel("Move Element");
		this.sourceElem = sourceElem;
		this.newParent = newParent;
		this.newSibling = newSibling;
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractChangeGridStructureCommand#execute()
	 */
	public final void execute() {
		// Captured just before the move, so undo puts the element back where it was at execute
		// time.
		oldParent = sourceElem.getParentElement();
		oldSibling = sourceElem.getNextSiblingElement();
		// The element is detached first so addChild can insert it under the new parent before
		// newSibling.
		delete(sourceElem);
		addChild(sourceElem, newParent, newSibling);
		fEndOperationSession();
		select(sourceElem);
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractChangeGridStructureCommand#undo()
	 */
	public final void undo() {
		// Undo depends on oldSibling still being a child of oldParent; it reinserts before it.
		delete(sourceElem);
		addChild(sourceElem, oldParent, oldSibling);
		fEndOperationSession();
		select(sourceElem);
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractChangeGridStructureCommand#redo()
	 */
	public final void redo() {
		delete(sourceElem);
		addChild(sourceElem, newParent, newSibling);
		fEndOperationSession();
		select(sourceElem);
	}

}
