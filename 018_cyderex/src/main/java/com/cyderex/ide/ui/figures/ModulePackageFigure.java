/*
 * Draws a module-package node as a box with a title row above an empty XY-layout content pane that
 * has a 30-pixel margin. The title row holds a fixed package icon, a spacer and the name in the
 * title font. The title and content factory methods create the labels that updateFigure later
 * fills from the model, so they must run before any update. updateFigure refreshes the name and
 * icon and then repaints. The preferred size is never below 300 by 160.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.WebMLImages.Key;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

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

public final class ModulePackageFigure extends AbstractWebMLNodeFigure {

	private static final Color BG_COLOR = new Color(null, 255, 255, 255);
	/**
	 * Created in createTitleFigure and null until then; updateFigure and
	 * getDirectEditAbsoluteLocation both dereference it.
	 */
	private Label nameLabel;
	private Label elementIconLabel;

	public ModulePackageFigure() {
		super(BG_COLOR);
	}

	@Override
	protected final IFigure createTitleFigure() {
		elementIconLabel = new Label();
		nameLabel = new Label();
		nameLabel.setForegroundColor(ColorConstants.darkBlue);
		nameLabel.setFont(getTitleFont());
		Figure titleFigure = new Figure();
		titleFigure.setLayoutManager(new ToolbarLayout(true));
		titleFigure.setBorder(TITLE_BORDER);
		titleFigure.add(elementIconLabel);
		// A one-space label separates the icon from the name in the horizontal toolbar layout.
		titleFigure.add(new Label(" "));
		titleFigure.add(nameLabel);
		return titleFigure;
	}

	@Override
	protected final IFigure createContentPaneFigure() {
		Figure titleFigure = new Figure();
		titleFigure.setLayoutManager(new XYLayout());
		titleFigure.setBorder(BorderProvider.getMarginBorder(30));
		return titleFigure;
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension dim = super.getPreferredSize(wHint, hHint);
		// Each axis is raised to its minimum on its own. Example: a natural size of 250 by 200
		// becomes 300 by 200.
		dim.width = Math.max(dim.width, 300);
		dim.height = Math.max(dim.height, 160);
		return dim;
	}

	@Override
	public final void updateFigure(IMFElement model,
			EditPartViewer editPartViewer) {
		computeMustBeHidden(model, editPartViewer);
		nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(model)
				+ "   ");
		elementIconLabel.setIcon(WebMLImages.get(Key.MODULE_PACKAGE));
		repaint();
	}

	@Override
	protected Point getDirectEditAbsoluteLocation() {
		// translateToAbsolute changes the point in place, so it works on a copy and the label's
		// own location is left unchanged.
		Point loc = nameLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}
}
