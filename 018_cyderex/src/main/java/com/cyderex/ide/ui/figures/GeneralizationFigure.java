/*
 * Draws a generalization link as a black polyline with a target arrowhead filled in the entity
 * background colour. The figure serves as its own content pane. Updating only recomputes whether
 * it must be hidden, and dispose releases nothing.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.FigureHelper;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPartViewer;

public class GeneralizationFigure extends AbstractWebMLPolylineConnectionFigure {

	public GeneralizationFigure() {
		setUnselectedColor(ColorConstants.black);
		FigureHelper.setTargetArrow(this, getUnselectedColor(), EntityFigure.BG_COLOR);
	}

	public IFigure getContentPane() {
		return this;
	}

	public final void updateFigure(IMFElement model, EditPartViewer viewer) {
		computeMustBeHidden(model, viewer);
	}

	public void dispose() {
	}
}
