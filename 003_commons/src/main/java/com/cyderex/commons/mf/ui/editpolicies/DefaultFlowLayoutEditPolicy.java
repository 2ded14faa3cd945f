package com.cyderex.commons.mf.ui.editpolicies;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.ReorderCommand;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

/**
 * An ordered layout EditPolicy that only supports reordering of the host's children.
 */
public class DefaultFlowLayoutEditPolicy extends AbstractOrderedLayoutEditPolicy {

	/**
	 * Adding children is not supported: always returns <b>null</b>.
	 * @see AbstractOrderedLayoutEditPolicy#createAddCommand(EditPart, EditPart)
	 */
	protected Command createAddCommand(EditPart child, EditPart after) {
		return null;
	}

	/**
	 * Returns a command to reorder the child editpart in this editpolicy's host model.
	 */
	protected Command createMoveChildCommand(EditPart child, EditPart after) {

		List children = child.getParent().getChildren();
		
		int childCount = children.size();
		int childIndex = children.indexOf(child);

		EditPart nextSibling = null;
		// nextSibling is the part right after the child, or null when the child is last.
		if (childIndex < (childCount-1)) {
			// in case it is not the last element
			nextSibling = (EditPart) children.get(childIndex + 1);
		}
		
		// Returns no command when the drop position equals the current one. For example, with
		// children A, B, C, moving A before B gives after == B == nextSibling; moving C to the end
		// gives both null.
		if((after == null && nextSibling == null) || after == nextSibling) {
			return null;
		}		
		IMFElement elem = (IMFElement) child.getModel();
		IMFElement nextElem = null;
		if(after != null) {
			nextElem = (IMFElement) after.getModel();
		}
		// A null nextElem corresponds to a drop after the last child.
		return new ReorderCommand(elem, (IMFElement) child.getParent().getModel(), nextElem, elem.getModelId());
	}

	/**
	 * Creation is not supported: always returns <b>null</b>.
	 * @see AbstractOrderedLayoutEditPolicy#getCreateCommand(CreateRequest)
	 */
	protected Command getCreateCommand(CreateRequest request) {
		return null;

	}

	/**
	 * Always returns <b>null</b>.
	 * @see AbstractOrderedLayoutEditPolicy#getDeleteDependantCommand(Request)
	 */
	protected Command getDeleteDependantCommand(Request deleteDependantRequest) {
		return null;
	}

}
