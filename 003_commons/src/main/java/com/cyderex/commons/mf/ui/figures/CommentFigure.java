/*
 * Draws a diagram comment as a pale yellow box with a one-pixel black line border, no title, and a
 * content pane holding one left-aligned label that shows the model element's trimmed text. The
 * label field is set only in createContentPaneFigure, so that method must have run before
 * updateFigure or getDirectEditAbsoluteLocation, which both read it.
 */
package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.startup.commons.FontHelper;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public abstract class CommentFigure extends AbstractCommentableNodeFigure {
	public static final Color BG_COLOR = new Color(null, 255, 255, 203);

	private Label commentLabel;

	public CommentFigure() {
		super(BG_COLOR);
	}

	@Override
	public final Dimension getPreferredSize(int wHint, int hHint) {
		Dimension dim = super.getPreferredSize(wHint, hHint);
		// Enforces a minimum of 50 by 20 before grid snapping, so a 30 by 12 preference becomes 50
		// by 20 first.
		dim.width = Math.max(dim.width, 50);
		dim.height = Math.max(dim.height, 20);
		return FigureHelper.getPreferredSizeFitToGrid(dim, false, false);
	}

	@Override
	protected final IFigure createTitleFigure() {
		return null;
	}

	@Override
	protected final Border createBorder() {
		return BorderProvider.getBlackLineBorder(1);
	}

	@Override
	protected final IFigure createContentPaneFigure() {
		commentLabel = new Label();
		commentLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
		commentLabel.setBorder(BorderProvider
				.getMarginBorder(2));
		commentLabel.setLabelAlignment(PositionConstants.LEFT);

		Figure figure = new Figure();
		figure.setLayoutManager(new GridLayout());
		figure.setBorder(null);
		figure.add(commentLabel, new GridData(GridData.FILL, GridData.FILL,
				false, false));

		return figure;
	}

	@Override
	protected final Point getDirectEditAbsoluteLocation() {
		// Copied because translateToAbsolute changes the point in place and would otherwise shift
		// the label's own location.
		Point loc = commentLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}

	public final void updateFigure(IMFElement model,
			EditPartViewer editPartViewer) {
		// Surrounding whitespace is trimmed, so text made only of blank lines shows an empty
		// label.
		String commentText = model.valueOf(".").trim();
		commentLabel.setText(commentText);
		repaint();

	}

	public void updateToolTip(IMFElement model) {
	}

	@Override
	protected final Font getTitleFont() {
		return FontHelper.BASE_FONT;
	}

}
