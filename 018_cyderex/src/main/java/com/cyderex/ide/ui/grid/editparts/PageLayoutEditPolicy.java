/*
 * Handles drops onto the page itself. The only drop it accepts is a custom-location node from the
 * grid tree onto an IGenericPage, which becomes an AddCustomLocationCommand for that location's
 * name. Children cannot be resized or moved at this level.
 */
package com.cyderex.ide.ui.grid.editparts;

import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.ui.grid.commands.AddCustomLocationCommand;
import com.cyderex.ide.ui.grid.dnd.GridTransferRequest;
import com.cyderex.ide.ui.grid.views.GridTreeNodes;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.LayoutEditPolicy;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

final class PageLayoutEditPolicy extends LayoutEditPolicy {

	protected EditPolicy createChildEditPolicy(EditPart child) {
		return new NonResizableEditPolicy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.editpolicies.LayoutEditPolicy#getCreateCommand(org
	 * .eclipse.gef.requests.CreateRequest)
	 */
	protected Command getCreateCommand(CreateRequest request) {
		// Drops that do not come from the grid tree are refused.
		if ( !(request instanceof GridTransferRequest) ) {
			return null;
		}

		Object sourceElem = ((GridTransferRequest) request).getSelection()
				.getFirstElement();
		Object targetElem = getHost().getModel();
		// Both checks are needed: a custom location dropped on a page that is not an IGenericPage
		// gets null, and so does any other node kind.
		if ( sourceElem instanceof GridTreeNodes.CustomLocation
				&& targetElem instanceof IGenericPage ) {
			GridTreeNodes.CustomLocation location = (GridTreeNodes.CustomLocation) sourceElem;
			AddCustomLocationCommand cmd = new AddCustomLocationCommand(
					(IGenericPage) targetElem, location.getName());
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.gef.editpolicies.LayoutEditPolicy#getMoveChildrenCommand(
	 * org.eclipse.gef.Request)
	 */
	protected Command getMoveChildrenCommand(Request request) {
		// Returning null means children cannot be dragged to new places directly on the page.
		return null;
	}

}
