/*
 * Draws an intermediate catching message event and serves as its own Manhattan rays provider,
 * giving route preferences only for incoming connections.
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
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.swt.graphics.Image;

public class IntermediateCatchingMessageFigure extends AbstractIntermediateCatchingFigure
		implements ManhattanRaysProvider {

	@Override
	protected Image computeIcon(IMFElement model) {
		return BPMImages.get(BPMImages.Key.FIGURE_INTERMEDIATE_CATCHING_MESSAGE);
	}

	@Override
	protected ManhattanRaysProvider getManhattanRaysProvider() {
		return this;
	}

	@Override
	public Map<Connection, Ray> computePreferredSourceRays(List<Connection> connections,
			Map<Connection, Double> valuesMap) {
		// Outgoing connections get no preferred rays.
		return null;
	}

	@Override
	public Map<Connection, Ray> computePreferredTargetRays(
			final List<Connection> connections,
			final Map<Connection, Ray> valuesMap) {
		// valuesMap is ignored; rays depend only on each connection.
		return doComputePreferredTargetRays(connections);
	}

	final static Map<Connection, Ray> doComputePreferredTargetRays(
			final List<Connection> connections) {
		// No connections yields null, not an empty map.
		if (connections == null || connections.isEmpty())
			return null;
		final Map<Connection, Ray> map = new HashMap<Connection, Ray>();
		for (Connection conn : connections) {
			Ray ray = MFManhattanConnectionRouter.LEFT;
			if (conn instanceof MessageFlowFigure) {
				final Point delta = IntermediateThrowingMessageFigure.doDelta(conn);
				// Using the delta from IntermediateThrowingMessageFigure.doDelta, positive y picks
				// UP and negative y picks DOWN; zero y, like any connection that is not a
				// MessageFlowFigure, keeps LEFT.
				if (delta.y > 0)
					ray = MFManhattanConnectionRouter.UP;
				else if (delta.y < 0)
					ray = MFManhattanConnectionRouter.DOWN;
				else
					ray = MFManhattanConnectionRouter.LEFT;
			}
			map.put(conn, ray);
		}
	
		return map;
	}

}
