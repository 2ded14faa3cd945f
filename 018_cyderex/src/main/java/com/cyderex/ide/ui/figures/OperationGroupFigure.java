/*
 * Draws an operation-group node as a title row above an XY-layout content pane framed by a sign
 * border. The left of the title holds an optional protection key icon and the name, and the right
 * holds a show/hide toggle. The factory methods create the labels, button and border that
 * updateFigure later writes to, so they must run first. Each update re-reads the name and the
 * @protected and @transaction attributes, then repaints. The preferred size is at least 70 by 50.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.figures.SignBorder;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.WebMLImages.Key;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.Border;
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

public final class OperationGroupFigure extends AbstractWebMLNodeFigure {

	private static final Color BG_COLOR = new Color(null, 240, 240, 255);
	private Label protectedLabel;
	private Label nameLabel;
	/**
	 * Created by createContentPaneFigure; updateFigure writes the transaction mark into its
	 * bottom-left corner.
	 */
	private SignBorder signBorder;
	private ShowHideToggleButton showHideToggleButton;

	public OperationGroupFigure() {
		super(BG_COLOR);
	}

	@Override
	protected final IFigure createTitleFigure() {
		protectedLabel = new Label();
		nameLabel = new Label();
		nameLabel.setTextPlacement(PositionConstants.WEST);
		nameLabel.setLabelAlignment(PositionConstants.LEFT);
		nameLabel.setForegroundColor(ColorConstants.darkBlue);
		nameLabel.setFont(getTitleFont());
		Figure leftTitleFigure = new Figure();
		leftTitleFigure.setLayoutManager(new ToolbarLayout(true));
		leftTitleFigure.add(protectedLabel);
		leftTitleFigure.add(nameLabel);

		Figure titleFigure = new Figure();
		titleFigure.setLayoutManager(new BorderLayout());
		{
			// The title border combines a 2-pixel inner margin with a black bottom line of width
			// 1, drawing a rule between the title row and the content pane.
			Border innerBorder = BorderProvider.getMarginBorder(2);
			Border outerBorder = BorderProvider.getBottomStyledLineBorder(
					ColorConstants.black, 1, 3);
			titleFigure.setBorder(BorderProvider.makeCompoundBorder(innerBorder,
					outerBorder));
		}
		titleFigure.add(leftTitleFigure, BorderLayout.LEFT);
		// The toggle is kept in a field because updateFigure binds it to the current model element
		// on every update.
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
		// Width and height are raised on their own. Example: a natural size of 40 by 80 becomes 70
		// by 80.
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
		// Boolean.valueOf yields true only for the text "true" in any letter case, so null or any
		// other text shows no key icon and clears one set earlier.
		if (Boolean.valueOf(model.valueOf("@protected"))) {
			protectedLabel.setIcon(WebMLImages.get(Key.KEY));
		} else {
			protectedLabel.setIcon(null);
		}
		// Both branches set the corner character, so a 'T' from an earlier update is replaced once
		// @transaction no longer reads true.
		if (Boolean.valueOf(model.valueOf("@transaction")))
			signBorder.setBottomLeftChar('T');
		else
			signBorder.setBottomLeftChar('\0');
		repaint();
	}

	@Override
	protected Point getDirectEditAbsoluteLocation() {
		Point loc = nameLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}
}
