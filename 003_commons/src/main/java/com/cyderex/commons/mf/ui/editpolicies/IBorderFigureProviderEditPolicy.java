/*
 * Supplies the selection and highlight borders for an edit part's figure, each built for a given
 * zoom factor.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.cyderex.commons.mf.ui.borders.IMFBorder;

import org.eclipse.gef.GraphicalEditPart;

public interface IBorderFigureProviderEditPolicy  {

	IMFBorder createSelectionBorder(GraphicalEditPart grEditPart, double zoom);
	
	IMFBorder createHighlightBorder(GraphicalEditPart grEditPart, double zoom);
	
}
