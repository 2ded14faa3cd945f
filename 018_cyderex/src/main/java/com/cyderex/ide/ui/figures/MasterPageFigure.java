/*
 * Draws a master page node: a title with an optional localization icon, the page name and a
 * show/hide toggle, above an XY-layout content pane with a margin of 8. createTitleFigure makes
 * the labels and button once, and updateFigure fills them from the model, which must be an
 * IMasterPage since it is cast unchecked. Each update ends with a repaint.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.ui.WebMLImages;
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

public final class MasterPageFigure extends AbstractWebMLNodeFigure {

	private static final Color BG_COLOR = new Color(null, 200, 210, 255);

	private Label nameLabel;

	private Label localizedLabel;

	private ShowHideToggleButton showHideToggleButton;

	public MasterPageFigure() {
		super(BG_COLOR);
	}

	protected final IFigure createTitleFigure() {
		// The localization label comes first in the left title row; the name label places its text
		// west of any icon and aligns left.
		localizedLabel = new Label();
		nameLabel = new Label();
		nameLabel.setTextPlacement(PositionConstants.WEST);
		nameLabel.setLabelAlignment(PositionConstants.LEFT);
		nameLabel.setForegroundColor(ColorConstants.darkBlue);
		nameLabel.setFont(getTitleFont());

		final IFigure leftTitleFigure = new Figure();
		leftTitleFigure.setLayoutManager(new ToolbarLayout(true));
		leftTitleFigure.add(localizedLabel);
		leftTitleFigure.add(nameLabel);

		final IFigure titleFigure = new Figure();
		titleFigure.setLayoutManager(new BorderLayout());
		titleFigure.setBorder(TITLE_BORDER);
		titleFigure.add(leftTitleFigure, BorderLayout.LEFT);
		titleFigure.add(showHideToggleButton = new ShowHideToggleButton(),
				BorderLayout.RIGHT);
		return titleFigure;
	}

	protected final IFigure createContentPaneFigure() {
		final Figure figure = new Figure();
		figure.setLayoutManager(new XYLayout());
		figure.setBorder(BorderProvider.getMarginBorder(8));
		return figure;
	}

	/**
	 * Raises each side of the preferred size to a minimum of 70 by 50 separately: 100 by 30
	 * becomes 100 by 50.
	 */
	@Override
	public Dimension getPreferredSize(final int wHint, final int hHint) {
		final Dimension dim = super.getPreferredSize(wHint, hHint);
		if (dim.width < 70) {
			dim.width = 70;
		}

		if (dim.height < 50) {
			dim.height = 50;
		}

		return dim;
	}

	public final void updateFigure(final IMFElement model,
			final EditPartViewer editPartViewer) {
		showHideToggleButton.setElement(model);
		computeMustBeHidden(model, editPartViewer);

		final IMasterPage masterPage = (IMasterPage) model;
		nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(masterPage)
				+ "   ");
		// Boolean.valueOf accepts "true" in any letter case; any other value, including null,
		// clears the icon so one set by an earlier update disappears.
		if (Boolean.valueOf(masterPage.valueOf("@localized")).booleanValue()) {
			localizedLabel.setIcon(WebMLImages.get(WebMLImages.Key.I18N));
		} else {
			localizedLabel.setIcon(null);
		}

		repaint();
	}

	/**
	 * A copy of the name label's location is converted to absolute coordinates, so the label
	 * itself is not moved.
	 */
	protected Point getDirectEditAbsoluteLocation() {
		final Point loc = nameLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}	
}
