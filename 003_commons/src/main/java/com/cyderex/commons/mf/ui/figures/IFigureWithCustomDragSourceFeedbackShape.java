/*
 * Lets a figure supply the draw2d Shape it creates on request as its own drag source feedback
 * shape.
 */
package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Shape;

public interface IFigureWithCustomDragSourceFeedbackShape extends IFigure {

	public Shape createDragSourceFeedbackShape();
	
}
