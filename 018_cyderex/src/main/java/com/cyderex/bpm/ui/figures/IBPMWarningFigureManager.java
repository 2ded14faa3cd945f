package com.cyderex.bpm.ui.figures;

import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editors.MFWarningLayer;
import com.cyderex.commons.mf.ui.figures.AbstractWrappingFigure;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;

/**
 * Common methods to manage the figure of the warning messages
 */
public interface IBPMWarningFigureManager extends
		AbstractMFBookmarkLayer.IMFBookmarkFigureManager {

	/**
	 * Utilities methods for managing {@link MFWarningLayer.MFWarningFigure} from Figure classes
	 */
	final static class WarningFigureManager {

		/**
		 * Cast to IFigure when relocating, so the owner must also be a draw2d figure.
		 */
		private final IBPMWarningFigureManager figure;
		private final boolean showAlways;

		public WarningFigureManager(final IBPMWarningFigureManager figure) {
			// Defaults to showing the warning without the size check.
			this(figure, true);
		}

		/**
		 * @param figure
		 * @param showAlways show the warning without checking the size of the visible part of the figure against the warning icon.
		 */
		public WarningFigureManager(
				final IBPMWarningFigureManager figure,
				final boolean showAlways) {
			Assert.isNotNull(figure);
			this.figure = figure;
			this.showAlways = showAlways;
		}

		/**
		 * @return the index of the figure in the parent figure children (zero its the first child)
		 */
		public int getBookmarkIndex() {
			return 0;
		}

		/**
		 * @param child
		 * @param viewer
		 * @return the instances of the MFWarningFigure
		 */
		public List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(
				final GraphicalEditPart child,
				final MFScrollingGraphicalViewer viewer) {
			final MFWarningLayer.MFWarningFigure figure = new MFWarningLayer.MFWarningFigure(child, this.figure, viewer, "BPM_WARNING_FIGURE");
			// The edit part passed in must own exactly the figure this manager serves.
			Assert.isTrue(child.getFigure() == this.figure);
			return Collections.<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure>singletonList(figure);
		}

		/**
		 * Relocate the MFWarningFigure based upon the Figure currently displayed in the viewer.
		 * @param bookmarkFigure
		 * @param viewer
		 */
		public void relocateBookmarkFigure(
				final AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
				final MFScrollingGraphicalViewer viewer) {
			doRelocateBookmarkFigure(bookmarkFigure, viewer, true);
		}

		/**
		 * With zoomAware true the icon is scaled by the viewer zoom and converted to absolute
		 * coordinates only after the checks. With false, zoom is 1 and conversion happens right
		 * after intersecting.
		 */
		private void doRelocateBookmarkFigure(
				final AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
				final MFScrollingGraphicalViewer viewer,
				final boolean zoomAware) {

			// Other bookmark kinds are left untouched.
			if (!((Object) bookmarkFigure instanceof MFWarningLayer.MFWarningFigure))
				return;

			final Viewport viewPort = viewer.getViewport();

			IFigure figure = (IFigure) this.figure;
			if (this.figure instanceof AbstractWrappingFigure)
				figure = ((AbstractWrappingFigure) this.figure)
						.getInnerFigure();
			final AbstractMFBookmarkLayer.MFBookmarkLabel bookmarkLabel = ((MFWarningLayer.MFWarningFigure) (Object) bookmarkFigure)
					.getBookmarkLabel();
			// Hidden first, so every early return leaves the label hidden.
			bookmarkLabel.setVisible(false);
			final org.eclipse.swt.graphics.Rectangle iconBounds = bookmarkLabel
					.getIcon().getBounds();
			final double zoom = zoomAware ? viewer.getZoomManager().getZoom() : 1;
			bookmarkLabel.setZoom(zoom);
			// Truncated: a 16-pixel icon at zoom 1.5 is 24 pixels, at 0.7 it is 11.
			final Dimension labelDim = new Dimension(
					(int) (iconBounds.width * zoom),
					(int) (iconBounds.height * zoom));
			final Dimension bookmarkFigureDim = labelDim.getCopy();

			final Rectangle viewPortBounds = viewPort.getBounds()
					.getCopy();
			// Viewport moved into the figure's coordinates so the intersection is the part of the
			// figure actually on screen.
			figure.translateToRelative(viewPortBounds);
			final Rectangle figureBounds = figure
					.getBounds().getCopy();
			final Rectangle precisionBounds = new Rectangle(figureBounds);

			final Rectangle intersection = new Rectangle(precisionBounds);
			intersection.intersect(viewPortBounds);
			if (!zoomAware)
				figure.translateToAbsolute(intersection);

			final Rectangle intersectionLabel = intersection.getCopy();
			// nothing to show.
			if (intersectionLabel.isEmpty())
			{
				// Zero-size bounds hide the bookmark figure when none of the figure is visible.
				bookmarkFigure.setBounds(new Rectangle());
				return;
			}

			// show always or show on differences.
			if (!showAlways)
			{
				final int dx = intersectionLabel.width - bookmarkFigureDim.width;
				final int dy = intersectionLabel.height - bookmarkFigureDim.height;
				if (dx < 0 || dy < 0)
				{
					bookmarkFigure.setBounds(new Rectangle());
					return;
				}
			}

			// center the icon on the top-right corner.
			if (zoomAware)
				figure.translateToAbsolute(intersectionLabel);
			// Only the icon width is halved here. Visible part (100, 50, 200, 80) with a 16x16
			// icon gives (292, 42, 16, 16), centered on the corner (300, 50).
			intersectionLabel.x += intersectionLabel.width - bookmarkFigureDim.width /2;
			intersectionLabel.y -= bookmarkFigureDim.height / 2;
			intersectionLabel.width = bookmarkFigureDim.width;
			intersectionLabel.height = bookmarkFigureDim.height;			
			final Rectangle rect = intersectionLabel
					.getCopy();
			bookmarkFigure.translateToRelative(rect);
			bookmarkFigure.setBounds(rect);
			// Made visible only after the bookmark figure has real bounds.
			bookmarkLabel.setVisible(true);
			
			final Point intersectionTopLeft = intersectionLabel
					.getTopLeft().getCopy();
			final Rectangle rectLabel = new Rectangle(intersectionTopLeft,
					labelDim);
			bookmarkLabel.translateToRelative(rectLabel);
			bookmarkLabel.setBounds(rectLabel);
		}

	}

}
