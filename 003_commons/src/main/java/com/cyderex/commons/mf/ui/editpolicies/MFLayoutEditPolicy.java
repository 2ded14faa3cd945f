/*
 * Layout policy contract that carries a border provider for child selection handles. It also
 * exposes a strategy that can redirect a request's target part and force target connection
 * feedback between two parts.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;

public interface MFLayoutEditPolicy extends EditPolicy {
	
	void setBorderFigureProviderEditPolicy(IBorderFigureProviderEditPolicy borderFigureProviderEditPolicy);
	
	IBorderFigureProviderEditPolicy getBorderFigureProviderEditPolicy();
	
	CustomTargetPartProvider getCustomTargetPartProvider();
	
	interface CustomTargetPartProvider {
		EditPart computeTargetPartByRequestType(Request request, GraphicalEditPart source, GraphicalEditPart target);

		boolean forceShowTargetConnectionFeedback(EditPart source, EditPart target);
	}

}
