/*
 * Shows a measurement element as a 23×23 double ellipse with a spacer figure above it, and snaps
 * the preferred size to the grid. The icon is a start or stop image, chosen from the connection
 * type computed for the measurement model. The figure also serves as its own source-anchor figure
 * for fake connections, which end where a ChopboxAnchor on this figure meets the line toward the
 * reference point.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.figures.DoubleEllipse;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.mf.ui.figures.IFakeConnectionOwnerFiguresProvider;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

public class MeasurementFigure extends AbstractBPMWrappingFigure
	implements IFakeConnectionOwnerFiguresProvider, IFakeConnectionOwnerFiguresProvider.IConnectionSourceAnchorFigure {

	private static final Dimension DIM = new Dimension(23, 23);

	public MeasurementFigure() {
		this.setBorder(BorderProvider.getCircleShadowBorder());
	}

	@Override
	protected BPMCommentToggleButton buildCommentToggleButton() {
		// Supplies no comment toggle button for measurements.
		return null;
	}

	protected static final IFigure createSpacerFigure() {
		final IFigure figure = new Figure();
		figure.setBackgroundColor(null);
		figure.setForegroundColor(null);
		// The spacer is 10 wide and (40 - 23) / 2 = 8 high after integer division, and its
		// minimum, preferred and maximum sizes are all the same, so layout cannot stretch it.
		final Dimension dim = new Dimension(10, (40 - DIM.height) / 2);
		figure.setPreferredSize(dim);
		figure.setMinimumSize(dim);
		figure.setMaximumSize(dim);
		return figure;
	}
	
	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		final Dimension dim = super.getPreferredSize(wHint, hHint);
		return FigureHelper.getPreferredSizeFitToGrid(dim, true, true);
	}
	
	@Override
	protected void preAddInnerFigure() {
		// Runs before the inner figure is added, so the spacer comes first in the grid.
		add(createSpacerFigure(), new GridData(SWT.CENTER, SWT.CENTER, false, false));
	}

	@Override
	protected final IInnerFigure createInnerFigure() {
		return new InnerDoubleEllipse(DIM);
	}
	    
	protected final DoubleEllipse getDoubleEllipse() {
		return (DoubleEllipse) getInnerFigure();
	}

	private class InnerDoubleEllipse extends DoubleEllipse implements IInnerFigure {

		public InnerDoubleEllipse(final Dimension size) {
			super(size);
			this.setOutline(false);
		}

		@Override
		public Rectangle getBounds() {


			// Any nonzero width or height that differs from the preferred ellipse size is
			// overwritten on the rectangle that super returns. The method then calls super again,
			// so the change shows only if that call returns the same stored rectangle, as
			// Figure.getBounds does.
			final Rectangle bounds = super.getBounds();

			final Dimension preEllDim = getPreferredEllipseSize();
			if (bounds != null && preEllDim != null) {
				if (bounds.width != 0 && bounds.width != preEllDim.width) {
					bounds.width = preEllDim.width;
				}
				if (bounds.height != 0 && bounds.height != preEllDim.height) {
					bounds.height = preEllDim.height;
				}
			}

			return super.getBounds();
		}


		@Override
		public IFigure getOwnerFigure() {
			return MeasurementFigure.this;
		}
	}

	@Override protected Image computeIcon(final IMFElement model) {
		// The model must be an IMeasurement, or the cast throws. Only START picks the start icon,
		// and every other type gets the stop icon.
		final MeasurementConnection.Type type = MeasurementConnection
				.computeType((IMeasurement) model);
		
		if (MeasurementConnection.Type.START == type) {
			return BPMImages.get(BPMImages.Key.FIGURE_MEASUREMENT_START);
		} else {
			return BPMImages.get(BPMImages.Key.FIGURE_MEASUREMENT_STOP);
		}
	}
	
	@Override
	public final IConnectionSourceAnchorFigure getConnectionSourceAnchorFigure() {
		return this;
	}
	
	@Override
	public final Point buildAnchorLocation (final Connection conn, final Point reference) {
		// A new anchor is built on each call, giving the point where the line from the reference
		// point to this figure's center crosses its bounds.
		return new ChopboxAnchor(this).getLocation(reference);
	}

}
