/*
 * Routes a draw2d connection as a straight line of at most two points. The start is the source
 * anchor's location seen from the target anchor's reference point, and the end is the target
 * anchor's location seen from the source's reference point. For fake connection figures, an anchor
 * owner (or the owner of its wrapping figure) can supply a dedicated anchor figure, which then
 * computes that endpoint instead.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.figures.AbstractFakeConnectionFigure;
import com.cyderex.commons.mf.ui.figures.AbstractWrappingFigure;
import com.cyderex.commons.mf.ui.figures.IFakeConnectionOwnerFiguresProvider;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;

/**
 * Help class that adjusts bendpoints for routing connection figures
 */
public class MFRouterHelper {
	
	public static final void directRoute(final Connection conn) {
		final PointList points = conn.getPoints();
		// The existing list is emptied and refilled, so no earlier bendpoints remain.
		points.removeAllPoints();

		final ConnectionAnchor targetAnchor = conn.getTargetAnchor();
		final ConnectionAnchor sourceAnchor = conn.getSourceAnchor();
		// ref1 is the target's reference and places the source end; ref2 is the source's reference
		// and places the target end. A missing anchor leaves out that end's point.
		final Point ref1 = targetAnchor != null ? targetAnchor.getReferencePoint() : null;
		final Point ref2 = sourceAnchor != null ? sourceAnchor.getReferencePoint() : null;

		Point fakeConnectionSourceLocation = null;
		if (ref1 != null) {
			fakeConnectionSourceLocation = getFakeConnectionSourceLocation(conn, ref1);

			final PrecisionPoint point = new PrecisionPoint();
			if (fakeConnectionSourceLocation != null) {
				point.setLocation(fakeConnectionSourceLocation);
			} else {
				// When no fake source location applies, sourceAnchor must be non-null here.
				point.setLocation(sourceAnchor.getLocation(ref1));
			}
			// Anchor locations are absolute, so each point is converted into the connection's own
			// coordinates before it is stored.
			conn.translateToRelative(point);
			points.addPoint(point);
		}
		if (ref2 != null) {
			// The target's fake location is built from the fake source location, not from ref2.
			// That argument is null when ref1 was null or no fake source applied.
			final Point fakeConnectionTargetLocation = getFakeConnectionTargetLocation(conn, fakeConnectionSourceLocation);
			final PrecisionPoint point = new PrecisionPoint();
			if (fakeConnectionTargetLocation != null) {
				point.setLocation(fakeConnectionTargetLocation);
			} else {
				point.setLocation(targetAnchor.getLocation(ref2));
			}
			conn.translateToRelative(point);
			points.addPoint(point);
		}
		conn.setPoints(points);
	}

	private static final Point getFakeConnectionSourceLocation(final Connection conn, final Point reference) {
		if (!(conn instanceof AbstractFakeConnectionFigure)) {
			return null;
		}

		IFigure owner = conn.getSourceAnchor().getOwner();
		// An inner figure of a wrapping figure is replaced by its owner, which may provide the
		// anchor figures.
		owner = owner instanceof AbstractWrappingFigure.IInnerFigure
				? ((AbstractWrappingFigure.IInnerFigure) owner).getOwnerFigure() : owner;
		if (!(owner instanceof IFakeConnectionOwnerFiguresProvider)) {
			return null;
		}
		final IFakeConnectionOwnerFiguresProvider.IConnectionSourceAnchorFigure fig = ((IFakeConnectionOwnerFiguresProvider) owner)
				.getConnectionSourceAnchorFigure();
		if (fig == null) {
			return null;
		}
		return fig.buildAnchorLocation(conn, reference);
	}

	private static final Point getFakeConnectionTargetLocation(final Connection conn, final Point reference) {
		if (!(conn instanceof AbstractFakeConnectionFigure)) {
			return null;
		}
		final ConnectionAnchor targetAnchor = conn.getTargetAnchor();

		final IFigure owner = targetAnchor.getOwner();
		final IFigure ownerFigure = owner instanceof AbstractWrappingFigure.IInnerFigure
				? ((AbstractWrappingFigure.IInnerFigure) owner).getOwnerFigure() : owner;
		if (!(ownerFigure instanceof IFakeConnectionOwnerFiguresProvider)) {
			return null;
		}
		final IFakeConnectionOwnerFiguresProvider.IConnectionTargetAnchorFigure fig = ((IFakeConnectionOwnerFiguresProvider) ownerFigure)
				.getConnectionTargetAnchorFigure();
		if (fig == null) {
			return null;
		}
		return fig.buildAnchorLocation(conn, reference);
	}
}
