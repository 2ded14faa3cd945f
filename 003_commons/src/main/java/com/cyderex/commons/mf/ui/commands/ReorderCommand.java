/*
 * Moves an element to sit before nextElem under newParent. Its former parent and next sibling are
 * recorded at execute time, so undo can put it back in the same slot.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;

public final class ReorderCommand extends AbstractMFCommand {

	private IMFElement elem;
	private IMFElement newParent;
	private IMFElement nextElem;
	private IMFElement oldParent;
	private IMFElement oldNextElem;

	public ReorderCommand(IMFElement elem, IMFElement newParent, IMFElement nextElem, String modelId) {
		super(elem);
		setLabel("Reorder Elements");
		this.elem = elem;
		this.newParent = newParent;
		this.nextElem = nextElem;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		oldParent = elem.getParentElement();
		// Recorded before the move because afterwards the element's siblings have changed; the
		// value is null when the element was last.
		oldNextElem = elem.getNextSiblingElement();
		reorder(elem, newParent, nextElem);

		endOperationSession();
	}

	public void undo() {
		reorder(elem, oldParent, oldNextElem);
		endOperationSession();
	}

	public void redo() {
		reorder(elem, newParent, nextElem);
		endOperationSession();
	}

}
