/*
 * Base for connection figures that stand in for another element. The figure is its own content
 * pane, and figure updates, tooltip updates and disposal do nothing. The comment header stays
 * empty. Updating with a fake connection passes the element it references to the inherited update.
 */
package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.mf.AbstractFakeConnection;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;

public abstract class AbstractFakeConnectionFigure<T> extends AbstractPolylineConnectionFigure<T> {

	@Override
	public final IFigure getContentPane() {
		return this;
	}

	@Override
	public final void updateFigure(IMFElement model, EditPartViewer editPartViewer) {
		
	}

	@Override
	public void updateToolTip(IMFElement model) {
	}

	@Override
	public final void fillCustomCommentHeader(Label[] titleFigures,	IMFElement model, ILabelProvider labelProvider) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void paintFigure(Graphics graphics) {
		// Non-solid styles paint with the shared dash pattern inside a pushed state, so the dash
		// does not outlast this paint.
		if (getLineStyle() == SWT.LINE_SOLID) {
			super.paintFigure(graphics);
		} else {
			graphics.pushState();
			graphics.setLineDash(DASHES);
			super.paintFigure(graphics);
			graphics.popState();
		}
	}

	public void update(AbstractFakeConnection model, GraphicalViewer editPartViewer) {
		super.update(model.getReferencedElement(), editPartViewer);
	}
}
