/*
 * Adapts the generic insert-space behaviour to nested lanes and pools. The start is moved up to
 * the enclosing lane, pool or project, and pools and lanes are kept out of horizontal shifts.
 */
package com.cyderex.bpm.ui.editpolicies;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IPool;
import com.cyderex.commons.mf.ui.editpolicies.InsertSpaceEditPolicy;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

/**
 * Insert-space policy of the BPM diagrams. Pools and lanes span the whole width of the diagram,
 * so space is inserted into the lane (or pool) that holds the clicked element, and a pool or lane
 * itself is moved only when space is inserted vertically.
 */
public class BPMInsertSpaceEditPolicy extends InsertSpaceEditPolicy {

	@Override
	public boolean isValid(EditPart startEditPart, GraphicalEditPart editPart, boolean horizontal) {
		Object model = editPart.getModel();
		// Horizontal insertion never moves a pool or lane, since they span the diagram's width;
		// other parts, and vertical insertion, defer to the base rules.
		if (horizontal && (model instanceof IPool || model instanceof ILane)) {
			return false;
		}
		return super.isValid(startEditPart, editPart, horizontal);
	}

	/**
	 * Space starts at the innermost lane or pool around the clicked element; a click on the
	 * project diagram itself starts there.
	 */
	@Override
	public GraphicalEditPart recomputeStartEditPart(GraphicalEditPart startEditPart) {
		EditPart part = startEditPart;
		// Walks up parent by parent and stops once a parent is not a GraphicalEditPart, such as a
		// null parent above the root.
		while (part instanceof GraphicalEditPart) {
			Object model = part.getModel();
			if (model instanceof ILane || model instanceof IPool || model instanceof IBPMProject) {
				return (GraphicalEditPart) part;
			}
			part = part.getParent();
		}
		// If no lane, pool or project is found on the way up, the clicked part itself stays the
		// start.
		return startEditPart;
	}
}
