package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.mf.ui.editors.MFFreeformViewport;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * Utility Class to create content panes with minimum size constraints.
 */
public final class ContentPaneHelper {

	/**
	 * Returns a new content pane which uses an XYLayout.
	 * 
	 * @param minWidth
	 * @param minHeight
	 * @param descr
	 * @return a new content pane which uses an XYLayout.
	 */
	public static final Figure newXYContentPaneFigure(int minWidth,
			int minHeight, String descr) {
		return new ContentPaneFigure(new XYLayout(), minWidth, minHeight, descr);
	}

	/**
	 * Returns a new content pane which uses a ToolbarLayout.
	 * 
	 * @param isHorizontal
	 * @param minorAlignment
	 * @param stretchMinorAxis
	 * @param spacing
	 * @param minWidth
	 * @param minHeight
	 * @param descr
	 *            A short description of the figure
	 * @return a new content pane which uses a ToolbarLayout.
	 */
	public static final Figure newToolbarContentPaneFigure(
			boolean isHorizontal, int minorAlignment, boolean stretchMinorAxis,
			int spacing, int minWidth, int minHeight, String descr) {
		ToolbarLayout layout = new ToolbarLayout();
		layout.setMinorAlignment(minorAlignment);
		layout.setStretchMinorAxis(stretchMinorAxis);
		layout.setSpacing(spacing);
		layout.setVertical(!isHorizontal);
		return new ContentPaneFigure(layout, minWidth, minHeight, descr);
	}

	/**
	 * Returns a new content pane which uses a FlowLayout.
	 * 
	 * @param isHorizontal
	 * @param minWidth
	 * @param minHeight
	 * @param descr
	 *            A short description of the figure
	 * @return a new content pane which uses a FlowLayout.
	 */
	public static final Figure newFlowContentPaneFigure(boolean isHorizontal,
			int minWidth, int minHeight, String descr) {
		FlowLayout layout = new FlowLayout(isHorizontal);
		return new ContentPaneFigure(layout, minWidth, minHeight, descr);
	}

	/**
	 * Returns a new scrollpane.
	 * 
	 * @return a new scrollpane.
	 */
	public static final ScrollPane newScrollPane() {
		ScrollPane scrollPane = new ScrollPane();
		// The scroll pane's contents are a FreeformLayer laid out by FreeformLayout, so children
		// are placed by their own rectangle constraints, not by the pane.
		FreeformLayer freeformLayer = new FreeformLayer();
		freeformLayer.setLayoutManager(new FreeformLayout());
		scrollPane.setViewport(new MFFreeformViewport());
		scrollPane.setContents(freeformLayer);
		return scrollPane;
	}

	/**
	 * A plain figure that uses the layout it is given and whose preferred size never falls below
	 * the given minimum width and height.
	 */
	private static final class ContentPaneFigure extends Figure {
		private final int minWidth;
		private final int minHeight;

		private final String descr;

		public ContentPaneFigure(LayoutManager layout, int minWidth,
				int minHeight, String descr) {
			this.minWidth = minWidth;
			this.minHeight = minHeight;
			// A null description becomes empty, so toString then ends in " of ".
			this.descr = StringUtils.defaultString(descr);
			setLayoutManager(layout);
		}

		public final Dimension getPreferredSize(int wHint, int hHint) {
			// Hints pass through unchanged, and the minimums only raise the result. A computed
			// 30x80 with minimums 50x40 becomes 50x80.
			Dimension dim = super.getPreferredSize(wHint, hHint);
			if (dim.width < minWidth) {
				dim.width = minWidth;
			}
			if (dim.height < minHeight) {
				dim.height = minHeight;
			}
			return dim;
		}

		public String toString() {
			return ContentPaneFigure.class.getName() + " of " + descr;
		}
	}

}
