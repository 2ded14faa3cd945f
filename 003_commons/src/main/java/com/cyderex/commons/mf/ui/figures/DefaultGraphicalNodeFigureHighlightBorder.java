/*
 * A transparent figure that only keeps the figure given at construction, for callers to read back
 * through getSourceFigure.
 */
package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;

public final class DefaultGraphicalNodeFigureHighlightBorder  extends Figure {

	private IFigure sourceFigure;

	public DefaultGraphicalNodeFigureHighlightBorder(final IFigure figure) {
		setSourceFigure(figure);
		setOpaque(false);
	}

	private final void setSourceFigure(final IFigure figure) {
		sourceFigure=figure;
	}
	
	public final IFigure getSourceFigure() {
		return sourceFigure;
	}
}
