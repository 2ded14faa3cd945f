/*
 * Draws a port node as a title row above an XY content pane with an 8-pixel margin. The left of
 * the title holds a port icon, an optional lock icon for secure ports, a spacer and the name, and
 * the right holds a show/hide toggle. updateFigure casts the model to IPort, refreshes the name
 * and icons, and repaints. It relies on the labels and button built by createTitleFigure. The
 * preferred size is at least 70 by 50.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.WebMLImages.Key;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.graphics.Color;

public final class PortFigure extends AbstractWebMLNodeFigure {

	private static final Color BG_COLOR = new Color(null, 211, 240, 255);
	private Label nameLabel;
	private Label secureLabel;
	private Label elementIconLabel;
	private ShowHideToggleButton showHideToggleButton;

	public PortFigure() {
		super(BG_COLOR);
	}

	@Override
	protected final IFigure createTitleFigure() {
		secureLabel = new Label();
		elementIconLabel = new Label();
		nameLabel = new Label();
		nameLabel.setForegroundColor(ColorConstants.darkBlue);
		nameLabel.setFont(getTitleFont());
		Figure leftTitleFigure = new Figure();
		leftTitleFigure.setLayoutManager(new ToolbarLayout(true));
		leftTitleFigure.add(elementIconLabel);
		leftTitleFigure.add(secureLabel);
		// A one-space label separates the icons from the name.
		leftTitleFigure.add(new Label(" "));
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
		titleFigure.setBorder(BorderProvider.getMarginBorder(8));
		return titleFigure;
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension dim = super.getPreferredSize(wHint, hHint);
		// Width and height are raised on their own. Example: a natural size of 120 by 30 becomes
		// 120 by 50.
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
		// Throws ClassCastException when the model is not an IPort.
		IPort port = (IPort) model;
		nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(port)
				+ "   ");
		elementIconLabel.setIcon(WebMLImages.get(Key.PORT));
		// The lock is shown only when @secure reads "true" in any letter case; null or other text
		// clears the icon.
		if (Boolean.valueOf(port.valueOf("@secure"))) {
			secureLabel.setIcon(WebMLImages.get(Key.LOCK));
		} else {
			secureLabel.setIcon(null);
		}
		repaint();
	}

	@Override
	protected Point getDirectEditAbsoluteLocation() {
		// translateToAbsolute converts the copy to absolute coordinates in place, leaving the name
		// label where it is.
		Point loc = nameLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}
}
