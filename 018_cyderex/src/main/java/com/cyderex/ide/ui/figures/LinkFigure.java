/*
 * Draws a link whose color, arrowhead, dash style and optional AJAX icon follow its attributes;
 * updateFigure sets them and paintFigure applies the dash while drawing.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPartViewer;

public class LinkFigure extends GenericLinkFigure {

	private Label ajaxLabel;

	public LinkFigure() {
		setUnselectedColor(ColorConstants.black);

		// Added to the inherited sign figure once; later updates only change its icon.
		ajaxLabel = new Label();
		signFigure.add(ajaxLabel);
	}

	@Override
	public final void updateFigure(final IMFElement model,
			final EditPartViewer editPartViewer) {
		super.updateFigure(model, editPartViewer);
		// A target unit, found by the id in @to, gives unit colors; any other target is black with
		// a white arrow fill.
		final IMFElement target = model.getElementById(model.valueOf("@to"));
		if (target instanceof IUnit) {
			setForegroundColor(AbstractUnitFigure.FG_COLOR);
			FigureHelper.setTargetArrow(this, AbstractUnitFigure.FG_COLOR,
					AbstractUnitFigure.BG_COLOR);
		} else {
			setForegroundColor(ColorConstants.black);
			FigureHelper.setTargetArrow(this, ColorConstants.black,
					ColorConstants.white);
		}

		// Unselected color copies the foreground so deselecting restores it.
		setUnselectedColor(getForegroundColor());

		final String type = model.valueOf("@type");
		if (type.equals("transport")) {
			setLineStyle(Graphics.LINE_CUSTOM);
			setLineDash(DASHES_AS_FLOAT);
		} else {
			setLineStyle(Graphics.LINE_SOLID);
			setLineDash(null);
		}

		// Transport links never show the AJAX icon.
		if ("true".equals(model.valueOf("@ajaxEnabled"))
				&& !"transport".equals(model.valueOf("@type"))) {
			ajaxLabel.setLabelAlignment(PositionConstants.CENTER);
			ajaxLabel.setIcon(WebMLImages.get(WebMLImages.Key.AJAX));
		} else {
			ajaxLabel.setIcon(null);
		}
	}

	@Override
	public void paintFigure(final Graphics graphics) {
		if (getLineStyle() == Graphics.LINE_SOLID) {
			super.paintFigure(graphics);
		} else {
			// Pushing and popping state keeps the dash setting from carrying over to later
			// painting with the same Graphics.
			graphics.pushState();
			graphics.setLineDash(DASHES);
			super.paintFigure(graphics);
			graphics.popState();
		}
	}

	public void dispose() {
	}

}
