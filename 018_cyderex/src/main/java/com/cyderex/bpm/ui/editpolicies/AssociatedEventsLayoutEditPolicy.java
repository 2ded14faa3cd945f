/*
 * Makes selection and hover requests on an associated-events part land on its parent, so the
 * enclosing embedded subprocess is what gets selected. The assertion requires that parent to be a
 * subprocess or absent. Other hosts keep these requests, and all other request types fall through
 * to the inherited task layout handling.
 */
package com.cyderex.bpm.ui.editpolicies;

import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IEmbeddedSubprocess;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;

public class AssociatedEventsLayoutEditPolicy extends TaskLayoutEditPolicy {
	
	@Override
	public EditPart getTargetEditPart(Request request) {
		Object reqType = request.getType();
		if (REQ_SELECTION.equals(reqType) || REQ_SELECTION_HOVER.equals(reqType)) {
			EditPart editPart = getHost();
			if (editPart == null)
				return null;
			Object model = editPart.getModel();
			if (model instanceof IAssociatedEvents) {
				EditPart parentEditPart = editPart.getParent();
				Assert.isTrue(parentEditPart == null || parentEditPart.getModel() instanceof IEmbeddedSubprocess);
				return parentEditPart;
			}
			return editPart;
		}
		return super.getTargetEditPart(request);
	}

}
