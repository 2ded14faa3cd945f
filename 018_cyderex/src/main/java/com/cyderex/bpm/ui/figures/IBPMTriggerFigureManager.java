/*
 * Places a trigger bookmark icon over the visible part of a figure. TriggerFigureManager is bound
 * to one figure: createMFBookmarkFigures builds one TriggerBookmarkFigure for the edit part whose
 * figure is that one, and relocateBookmarkFigure later scales the icon by the viewer zoom, clips
 * the figure to the viewport and puts the icon at the bottom, centered on the right edge. When the
 * visible part is smaller than the icon in either dimension, the bookmark gets empty bounds and
 * its label stays hidden.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.editors.BPMTriggerLayer;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.AbstractWrappingFigure;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;

/**
 * Common methods to manage the figure of the Triggers messages
 */
public interface IBPMTriggerFigureManager extends
		AbstractMFBookmarkLayer.IMFBookmarkFigureManager {

	/**
	 * Utilities methods for managing {@link BPMTriggerLayer.TriggerBookmarkFigure} from Figure classes
	 */
	 class TriggerFigureManager {

		/**
		 * Owner figure; it is also cast to IFigure during relocation, so it must be one at
		 * runtime.
		 */
		private final IBPMTriggerFigureManager figure;

		public TriggerFigureManager(final IBPMTriggerFigureManager figure) {
			Assert.isNotNull(figure);
			this.figure = figure;
		}

		/**
		 * @return the index of the figure in the parent figure children (zero its the first child)
		 */
		public int getBookmarkIndex() {
			// Always 0, placing the bookmark as the first child.
			return 0;
		}

		/**
		 * @param child
		 * @param viewer
		 * @return the instances of the MFTriggerFigure
		 */
		public Set<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(
				final GraphicalEditPart child,
				final MFScrollingGraphicalViewer viewer) {
			final AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure= new BPMTriggerLayer.TriggerBookmarkFigure(
					child, figure, viewer, "BPM_TRIGGER_FIGURE");
			// The bookmark is built before this check, which requires the edit part's figure to be
			// the managed one.
			Assert.isTrue(child.getFigure() == figure);
			return Collections.singleton(bookmarkFigure);
		}

		/**
		 * Relocate the MFTriggerFigure based upon the Figure currently displayed in the viewer.
		 * @param bookmarkFigure
		 * @param viewer
		 */
		public void relocateBookmarkFigure(
				final AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
				final MFScrollingGraphicalViewer viewer) {
			// The only call to doRelocateBookmarkFigure, so relocation always scales by zoom.
			doRelocateBookmarkFigure(bookmarkFigure, viewer, true);
		}

		private void doRelocateBookmarkFigure(
				final AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
				final MFScrollingGraphicalViewer viewer,
				final boolean zoomAware) {

			// Other bookmark kinds are ignored and keep their bounds.
			if (!(bookmarkFigure instanceof BPMTriggerLayer.TriggerBookmarkFigure))
				return;

			final Viewport viewPort = viewer.getViewport();

			IFigure figure = (IFigure) this.figure;
			// For a wrapping figure the inner figure's bounds are measured.
			if (this.figure instanceof AbstractWrappingFigure)
				figure = ((AbstractWrappingFigure) this.figure)
						.getInnerFigure();
			final AbstractMFBookmarkLayer.MFBookmarkLabel bookmarkLabel = ((BPMTriggerLayer.TriggerBookmarkFigure) bookmarkFigure)
					.getBookmarkLabel();
			// Hidden first, so it stays hidden when the too-small branch is taken.
			bookmarkLabel.setVisible(false);
			final org.eclipse.swt.graphics.Rectangle iconBounds = bookmarkLabel
					.getIcon().getBounds();
			// Example: a 16x16 icon at zoom 1.5 gives labelDim 24x24.
			final double zoom = zoomAware ? viewer.getZoomManager().getZoom() : 1;
			bookmarkLabel.setZoom(zoom);
			final Dimension labelDim = new Dimension(
					(int) (iconBounds.width * zoom),
					(int) (iconBounds.height * zoom));
			final Dimension bookmarkFigureDim = labelDim.getCopy();

			final Rectangle viewPortBounds = viewPort.getBounds()
					.getCopy();
			// Puts the viewport bounds in the figure's coordinate space so the intersection
			// compares like with like.
			figure.translateToRelative(viewPortBounds);
			final Rectangle figureBounds = figure
					.getBounds().getCopy();
			final Rectangle precisionBounds = new Rectangle(figureBounds);

			final Rectangle intersection = new Rectangle(precisionBounds);
			// Leaves only the visible part of the figure; it is empty when the figure is scrolled
			// out of view.
			intersection.intersect(viewPortBounds);
			// puts it back to the absolute position
			if (!zoomAware)
				figure.translateToAbsolute(intersection);

			final Rectangle intersectionLabel = intersection
					.getCopy();
			final int dx = intersectionLabel.width
					- bookmarkFigureDim.width;
			final int dy = intersectionLabel.height
					- bookmarkFigureDim.height;
			// The icon is placed only if it fits the visible part in both width and height.
			if (dx >= 0 && dy >= 0) {
				if (zoomAware)
					figure.translateToAbsolute(intersectionLabel);
				// Example: visible part (100,50,80,40) and icon 16x16 give x = 100+80-8 = 172 and
				// y = 50+40-16 = 74, so the icon straddles the right edge with its bottom on the
				// bottom edge.
				intersectionLabel.x += intersectionLabel.width - bookmarkFigureDim.width /2;
				intersectionLabel.y += intersectionLabel.height - bookmarkFigureDim.height;
				intersectionLabel.width = bookmarkFigureDim.width;
				intersectionLabel.height = bookmarkFigureDim.height;
				final Rectangle rect = intersectionLabel
						.getCopy();
				// Converted from absolute into the bookmark's own coordinates before use as its
				// bounds.
				bookmarkFigure.translateToRelative(rect);
				bookmarkFigure.setBounds(rect);
				bookmarkLabel.setVisible(true);
				
				final Point intersectionTopLeft = intersectionLabel
						.getTopLeft().getCopy();
				// The label shares the bookmark's top-left but keeps the zoomed icon size.
				final Rectangle rectLabel = new Rectangle(intersectionTopLeft,
						labelDim);
				bookmarkLabel.translateToRelative(rectLabel);
				bookmarkLabel.setBounds(rectLabel);
			} else {
				// Empty bounds hide the bookmark.
				bookmarkFigure.setBounds(new Rectangle());
			}
		}

	}

}
