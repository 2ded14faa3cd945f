/*
 * Draws a package node whose background comes from per-element custom colours rather than a fixed
 * colour. The title holds the name and a show/hide toggle, above a sign-bordered XY content pane.
 * updateFigure looks up the element's colours through the shared PackageColorsManager, stores them
 * in customColors and then picks the background. The title and content factory methods must have
 * run before that, because updateFigure writes to their label and button. The preferred size is at
 * least 70 by 50.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.FigureCustomColorsManager;
import com.cyderex.commons.mf.ui.figures.SignBorder;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.graphics.Color;

public final class PackageFigure extends AbstractWebMLNodeFigure {

	private Label nameLabel;
	private SignBorder signBorder;
	private ShowHideToggleButton showHideToggleButton;

	/**
	 * Set on each updateFigure call and read by getMiddleColor; null before the first update.
	 */
	private FigureCustomColorsManager.FigureCustomColors customColors;

	public PackageFigure() {
		// No fixed background here; updateFigure sets it from the element's colours.
		super(null);
	}

	protected final Color getMiddleColor() {
		// Before the first update customColors is null, so the field access throws; the error is
		// logged and null is returned instead of propagating.
		try {
			return customColors.middleColor;
		} catch (Throwable err) {
			WRUIStartupPlugin.logException(err, "com.cyderex.ide.ui");
			return null;
		}
	}

	@Override
	protected final IFigure createTitleFigure() {
		nameLabel = new Label();
		nameLabel.setTextPlacement(PositionConstants.WEST);
		nameLabel.setLabelAlignment(PositionConstants.LEFT);
		nameLabel.setForegroundColor(ColorConstants.darkBlue);
		nameLabel.setFont(getTitleFont());
		Figure leftTitleFigure = new Figure();
		leftTitleFigure.setLayoutManager(new ToolbarLayout(true));
		leftTitleFigure.add(nameLabel);

		Figure titleFigure = new Figure();
		titleFigure.setLayoutManager(new BorderLayout());
		titleFigure.setBorder(TITLE_BORDER);
		titleFigure.add(leftTitleFigure, BorderLayout.LEFT);
		titleFigure.add(showHideToggleButton = new ShowHideToggleButton(),
				BorderLayout.RIGHT);
		return titleFigure;
	}

	@Override
	protected final IFigure createContentPaneFigure() {
		Figure titleFigure = new Figure();
		titleFigure.setLayoutManager(new XYLayout());
		signBorder = new SignBorder(16, ColorConstants.blue);
		titleFigure.setBorder(signBorder);
		return titleFigure;
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension dim = super.getPreferredSize(wHint, hHint);
		if (dim.width < 70) {
			dim.width = 70;
		}
		if (dim.height < 50) {
			dim.height = 50;
		}
		return dim;
	}

	@Override
	public final void updateFigure(IMFElement model,
			EditPartViewer editPartViewer) {
		showHideToggleButton.setElement(model);
		computeMustBeHidden(model, editPartViewer);
		nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(model)
				+ "   ");

		// Must precede the background choice, because getMiddleColor reads this field.
		customColors = PackageColorsManager.getDefault().getCustomColors(model);
		// Example: @gr:colorOnlyOnEntity set to "TRUE" gives the manager's default middle colour;
		// any other value, or null, uses the element's own middle colour.
		if ("true".equalsIgnoreCase(model.valueOf("@gr:colorOnlyOnEntity"))) {
			setBackgroundColor(PackageColorsManager.getDefault()
					.getDefaultMiddleColor());
		} else {
			setBackgroundColor(getMiddleColor());
		}

		repaint();
	}

	@Override
	protected Point getDirectEditAbsoluteLocation() {
		Point loc = nameLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}
}
