/*
 * Draws a module node as a light grey box with a title row (the element's icon, a spacer and its
 * name) above a content pane that lays out children by explicit bounds. updateFigure refreshes
 * that title from the model through the shared label provider. The name label's absolute position
 * is also the anchor for direct editing.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.Border;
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

abstract class AbstractModuleFigure extends AbstractWebMLNodeFigure {

	private static final Border INTERNAL_BORDER = BorderProvider
			.getMarginBorder(10);
	/**
	 * Shared by every instance and passed to the superclass constructor as the background.
	 */
	private static final Color BG_COLOR = new Color(null, 236, 236, 236);

	/**
	 * Both labels are assigned only in createTitleFigure, so updateFigure and
	 * getDirectEditAbsoluteLocation need that method to have run first.
	 */
	private Label nameLabel;
	private Label elementIconLabel;

	public AbstractModuleFigure(WebMLImages.Key moduleIcone) {
		super(BG_COLOR);
	}

	protected final IFigure createTitleFigure() {

		this.elementIconLabel = new Label();

		this.nameLabel = new Label();
		this.nameLabel.setForegroundColor(ColorConstants.darkBlue);
		this.nameLabel.setFont(getTitleFont());

		Figure root = new Figure();
		// A horizontal toolbar layout puts the icon, a one-space spacer label and the name side by
		// side.
		root.setLayoutManager(new ToolbarLayout(true));
		root.setBorder(INTERNAL_BORDER);
		root.add(this.elementIconLabel);
		root.add(new Label(" "));
		root.add(this.nameLabel);

		return root;
	}

	protected final IFigure createContentPaneFigure() {
		Figure contentPane = new Figure() {
			@Override
			public Dimension getPreferredSize(int wHint, int hHint) {
				return new Dimension(0, 0);
			}
		};
		contentPane.setLayoutManager(new XYLayout());
		return contentPane;
	}

	@Override
	public final Dimension getPreferredSize(int wHint, int hHint) {
		// Each dimension is clamped separately to a 70x50 minimum, so a 40x80 preference becomes
		// 70x80.
		Dimension dim = super.getPreferredSize(wHint, hHint);
		if (dim.width < 70) {
			dim.width = 70;
		}
		if (dim.height < 50) {
			dim.height = 50;
		}
		return dim;
	}

	public final void updateFigure(IMFElement model, EditPartViewer editPartViewer) {
		computeMustBeHidden(model, editPartViewer);

		// The three trailing spaces add width after the name text.
		this.nameLabel
				.setText(WebMLElementLabelProvider.INSTANCE.getText(model)
						+ "   ");
		this.elementIconLabel.setIcon(WebMLElementLabelProvider.INSTANCE
				.getImage(model));

		repaint();
	}

	protected Point getDirectEditAbsoluteLocation() {
		// Converts the name label's position to absolute viewer coordinates for placing the
		// direct-edit editor.
		Point loc = this.nameLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}

}
