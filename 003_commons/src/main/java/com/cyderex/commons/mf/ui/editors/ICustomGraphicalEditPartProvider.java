/*
 * Lets a figure choose which graphical edit part to use for a given source and target edit part at
 * a point.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;

public interface ICustomGraphicalEditPartProvider extends IFigure {
	public GraphicalEditPart getCustomGraphicalEditPart(final GraphicalEditPart sourceService, final GraphicalEditPart targetEditPart
			, Point p);
}
