/*
 * Selection edit policy whose only handle is a single MoveHandle around the host figure. No resize
 * handles are created.
 */
package com.cyderex.commons.internal.mf.ui.editpolicies;

import java.util.Collections;
import java.util.List;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.SelectionHandlesEditPolicy;
import org.eclipse.gef.handles.MoveHandle;

public final class NonMovableEditPolicy extends SelectionHandlesEditPolicy {

	@SuppressWarnings("unchecked")
	protected List createSelectionHandles() {
		return Collections.singletonList(new MoveHandle(
				(GraphicalEditPart) getHost()));
	}

}
