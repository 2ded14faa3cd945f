/*
 * Gives the intermediate throwing message event its icon and acts as its own Manhattan ray
 * provider, choosing the direction in which each outgoing connection leaves the figure. For a
 * message flow, the centers of the source and target figures are compared, and the vertical
 * difference picks DOWN, UP or RIGHT. Every other connection leaves to the RIGHT. No target rays
 * are supplied.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFManhattanConnectionRouter;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.swt.graphics.Image;

public class IntermediateThrowingMessageFigure extends AbstractIntermediateThrowingFigure implements ManhattanRaysProvider {

	@Override
	protected Image computeIcon(IMFElement model) {
		return BPMImages.get(BPMImages.Key.FIGURE_INTERMEDIATE_THROWING_MESSAGE);
	}

	//-------------------------------------------
	// ManhattanRaysProvider
	//-------------------------------------------

	@Override
	protected ManhattanRaysProvider getManhattanRaysProvider() {
		return this;
	}

	@Override
	public Map<Connection, Ray> computePreferredSourceRays(final List<Connection> connections, Map<Connection, Double> valuesMap) {
		// The values map is ignored; only the connection list decides the rays.
		return doComputePreferredSourceRays(connections);
	}

	/**
	 * Returns the target center minus the source center, each taken from the owner figure of the
	 * connection's anchor, with small vertical differences flattened to zero.
	 */
	static final Point doDelta(final Connection conn) {
		ConnectionAnchor srcAnchor = conn.getSourceAnchor();
		IFigure srcFigure = srcAnchor.getOwner();
		PrecisionPoint srcPoint = new PrecisionPoint(srcFigure.getBounds().getCenter());
		srcFigure.translateToAbsolute(srcPoint);
		srcFigure.translateToRelative(srcPoint);

		ConnectionAnchor tgxAnchor = conn.getTargetAnchor();
		IFigure tgxFigure = tgxAnchor.getOwner();
		PrecisionPoint tgxPoint = new PrecisionPoint(tgxFigure.getBounds().getCenter());
		tgxFigure.translateToAbsolute(tgxPoint);
		tgxFigure.translateToRelative(tgxPoint);

		int deltaY = tgxPoint.y - srcPoint.y;
		final int deltaX = tgxPoint.x - srcPoint.x;

		// prevent (minor) vertical deltas
		if (Math.abs(deltaY) < 90) {
			// Example: a target 50 px below gives deltaY 50, which is under 90 and becomes 0, so
			// the ray is RIGHT; 120 px below stays 120 and gives DOWN.
			deltaY = 0;
		}
		return new Point(deltaX, deltaY);
	}

	static final Map<Connection, Ray> doComputePreferredSourceRays(final List<Connection> connections) {
		// A null or empty list yields null, not an empty map.
		if (connections == null || connections.isEmpty()) {
			return null;
		}
		final Map<Connection, Ray> map = new HashMap<Connection, Ray>();
		for (final Connection conn : connections) {
			Ray ray = MFManhattanConnectionRouter.RIGHT;
			if ((conn instanceof MessageFlowFigure) ) {
				Point delta = doDelta(conn);
				// Draw2d y grows downward, so a positive delta means the target is lower and the
				// ray points DOWN.
				if (delta.y > 0) {
					ray = MFManhattanConnectionRouter.DOWN;
				} else if (delta.y < 0) {
					ray = MFManhattanConnectionRouter.UP;
				} else {
					ray = MFManhattanConnectionRouter.RIGHT;
				}
			}
			map.put(conn, ray);
		}
		return map;
	}

	@Override
	public Map<Connection, Ray> computePreferredTargetRays(List<Connection> connections, Map<Connection, Ray> valuesMap) {
		// Returns null, so no preferred target directions are given for any connection.
		return null;
	}

}
