/*
 * Decides which GEF commands a vertically ordered layout container issues when something is
 * dropped on it or when its children are moved. getCreateCommand turns a drop from the grid tree
 * (a GridTransferRequest) into an add command chosen by the kind of the first selected node,
 * inserted before the sibling given by getNextSibling. createAddCommand and createMoveChildCommand
 * both turn an existing layout element into a MoveElementCommand. Each command gets the host's
 * viewer before it is returned, and resizing or constraint changes produce no command.
 */
package com.cyderex.ide.ui.grid.editparts;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editpolicies.AbstractOrderedLayoutEditPolicy;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.MoveElementCommand;
import com.cyderex.ide.ui.grid.commands.AddLayoutSubElementCommand;
import com.cyderex.ide.ui.grid.commands.AddLayoutSubPageCommand;
import com.cyderex.ide.ui.grid.commands.AddLayoutUnitCommand;
import com.cyderex.ide.ui.grid.dnd.GridTransferRequest;
import com.cyderex.ide.ui.grid.views.GridTreeNodes;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

final class LocationLayoutEditPolicy extends AbstractOrderedLayoutEditPolicy {

	protected final EditPolicy createChildEditPolicy(EditPart child) {
		// Children can be selected and dragged but never resized.
		return new NonResizableEditPolicy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.editpolicies.LayoutEditPolicy#getCreateCommand(org.eclipse.gef.requests.CreateRequest)
	 */
	protected Command getCreateCommand(CreateRequest request) {
		// Only drops coming from the grid tree are handled; any other create request gets null,
		// which GEF treats as no command, so the drop is refused.
		if ( !(request instanceof GridTransferRequest) ) {
			return null;
		}

		// Only the first selected node counts; the rest of a multi-selection is ignored.
		Object sourceElem = ((GridTransferRequest) request).getSelection()
				.getFirstElement();
		Object targetElem = getHost().getModel();
		if ( sourceElem instanceof GridTreeNodes.ContentUnit ) {
			GridTreeNodes.ContentUnit node = (GridTreeNodes.ContentUnit) sourceElem;
			// A whole content unit node becomes a layout unit for that unit, placed before the
			// next sibling in this container.
			AddLayoutUnitCommand cmd = new AddLayoutUnitCommand(
					(IMFElement) targetElem, getNextSibling(request),
					node.getContentUnit());
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		else if ( sourceElem instanceof GridTreeNodes.Attribute ) {
			GridTreeNodes.Attribute node = (GridTreeNodes.Attribute) sourceElem;
			// An attribute node without a mode is the parent node in the tree rather than one of
			// its label or value children, so it falls back to VALUE; the mode is passed as its
			// lowercased toString.
			String mode = (node.getMode() != null) ? node.getMode().toString()
					.toLowerCase() : GridTreeNodes.Mode.VALUE.toString()
					.toLowerCase();
			// The command gets the unit's @id, the attribute's id ref, the mode, the element name
			// "attribute" and the model interface to create.
			AddLayoutSubElementCommand cmd = new AddLayoutSubElementCommand(
					(IMFElement) targetElem, getNextSibling(request),
					node.getContentUnit().valueOf("@id"), node.getIdRef(),
					mode, "attribute", ILayoutAttribute.class);
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		else if ( sourceElem instanceof GridTreeNodes.Field ) {
			GridTreeNodes.Field node = (GridTreeNodes.Field) sourceElem;
			// Same mode rule as for attributes; a field child may also carry the ERROR mode.
			String mode = (node.getMode() != null) ? node.getMode().toString()
					.toLowerCase() : GridTreeNodes.Mode.VALUE.toString()
					.toLowerCase();
			AddLayoutSubElementCommand cmd = new AddLayoutSubElementCommand(
					(IMFElement) targetElem, getNextSibling(request),
					node.getContentUnit().valueOf("@id"), node.getIdRef(),
					mode, "field", ILayoutField.class);
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		else if ( sourceElem instanceof GridTreeNodes.Link ) {
			GridTreeNodes.Link node = (GridTreeNodes.Link) sourceElem;
			// Links have no mode children in the tree, so the mode passed is null.
			AddLayoutSubElementCommand cmd = new AddLayoutSubElementCommand(
					(IMFElement) targetElem, getNextSibling(request),
					node.getContentUnit().valueOf("@id"), node.getIdRef(),
					null, "link", ILayoutLink.class);
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		else if ( sourceElem instanceof IPage ) {
			IPage subPage = (IPage) sourceElem;
			// A dropped page is added as a sub-page that refers to the page by its @id.
			AddLayoutSubPageCommand cmd = new AddLayoutSubPageCommand(
					(IMFElement) targetElem, getNextSibling(request),
					subPage.valueOf("@id"));
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		// Other node kinds, such as custom locations, make no command here; PageLayoutEditPolicy
		// accepts custom locations instead.
		return null;
	}

	protected Command createAddCommand(EditPart child, EditPart after) {
		Object sourceModel = child.getModel();
		// Elements that belong to a project that cannot be edited cannot be moved.
		if ( !MFMultiEditor.isEditableProject((IMFElement) sourceModel) ) {
			return null;
		}

		Object targetModel = getHost().getModel();
		// Only these six model kinds can be moved into this container; anything else is refused.
		if ( !(sourceModel instanceof ILayoutUnit)
				&& !(sourceModel instanceof ILayoutAttribute)
				&& !(sourceModel instanceof ILayoutField)
				&& !(sourceModel instanceof ILayoutLink)
				&& !(sourceModel instanceof ISubPage)
				&& !(sourceModel instanceof IGrid) ) {
			return null;
		}

		IMFElement nextSibling = null;
		// With no following edit part, nextSibling stays null; otherwise the moved element goes
		// before the model of after.
		if ( after != null ) {
			nextSibling = (IMFElement) after.getModel();
		}
		MoveElementCommand cmd = new MoveElementCommand((IWebMLElement) sourceModel,
				(IWebMLElement) targetModel, nextSibling);
		cmd.setEditPartViewer(getHost().getViewer());
		return cmd;
	}

	protected Command createChangeConstraintCommand(EditPart child,
			Object constraint) {
		// Position comes only from child order, so there is no constraint to change.
		return null;
	}

	protected boolean isHorizontal() {
		// Tells the ordered-layout base class that the children are ordered vertically.
		return false;
	}

	protected Command createMoveChildCommand(EditPart child, EditPart after) {
		// Reordering inside the same container uses the same MoveElementCommand as moving an
		// element in from elsewhere.
		return createAddCommand(child, after);
	}

}
