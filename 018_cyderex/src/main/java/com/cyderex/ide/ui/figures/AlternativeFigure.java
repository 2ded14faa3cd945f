/*
 * Gray node figure with a title row holding the element's label on the left and a show/hide toggle
 * on the right, over a content pane that places children by XY coordinates inside an 18-pixel
 * margin. updateFigure depends on createTitleFigure having created the label and the button first.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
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

public final class AlternativeFigure extends AbstractWebMLNodeFigure {
	/**
	 * Shared by every instance; the null device makes SWT use the current display.
	 */
	private static final Color BG_COLOR = new Color(null, 192, 192, 192);
	private Label nameLabel;
	private ShowHideToggleButton showHideToggleButton;

	public AlternativeFigure() {
		super(BG_COLOR);
	}

	protected final IFigure createTitleFigure() {
		nameLabel = new Label();
		nameLabel.setForegroundColor(ColorConstants.darkBlue);
		nameLabel.setLabelAlignment(PositionConstants.LEFT);
		nameLabel.setFont(getTitleFont());
		Figure leftTitleFigure = new Figure();
		leftTitleFigure.setLayoutManager(new ToolbarLayout()); 
		leftTitleFigure.add(nameLabel);
		Figure titleFigure = new Figure();
		titleFigure.setLayoutManager(new BorderLayout());
		titleFigure.setBorder(TITLE_BORDER);
		titleFigure.add(leftTitleFigure, BorderLayout.LEFT);
		titleFigure.add(showHideToggleButton = new ShowHideToggleButton(),
				BorderLayout.RIGHT);
		return titleFigure;
	}

	protected final IFigure createContentPaneFigure() {
		Figure figure = new Figure();
		figure.setLayoutManager(new XYLayout());
		figure.setBorder(BorderProvider.getMarginBorder(18));
		return figure;
	}
	
	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension dim = super.getPreferredSize(wHint, hHint);
		// Enforces a 70x50 minimum on each axis separately: a computed 40x60 becomes 70x60.
		if (dim.width < 70)
			dim.width = 70;
		if (dim.height < 50)
			dim.height = 50;
		return dim;
	}

	public final void updateFigure(IMFElement model, EditPartViewer editPartViewer) {
		showHideToggleButton.setElement(model);
		computeMustBeHidden(model, editPartViewer);		
		// The three trailing spaces widen the label's preferred width in the title row.
		nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(model)+"   ");
		repaint();
	}
	
	protected Point getDirectEditAbsoluteLocation() {
		// Copied so translating to absolute coordinates leaves the label's location unchanged;
		// direct editing starts at the name label's top-left corner.
		Point loc = nameLabel.getLocation().getCopy();
		this.translateToAbsolute(loc);
		return loc;
	}
}
