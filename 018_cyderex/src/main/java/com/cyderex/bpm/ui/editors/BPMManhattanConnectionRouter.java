/*
 * Routes BPM connections along Manhattan paths and spreads message flows that run between two
 * pools along the pool border. The router registers itself as a storage listener, so it keeps an
 * ordered list of message flow figures as connections are stored or removed. When it computes a
 * start or end point for a pool-to-pool flow, it shifts the point right. The shift depends on the
 * flow's position in that list, the number of such flows and the width of the source pool.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.ui.figures.MessageFlowFigure;
import com.cyderex.bpm.ui.figures.PoolFigure;
import com.cyderex.commons.mf.ui.editors.DefaultManhattanConnectionRouter;
import com.cyderex.commons.mf.ui.editors.MFManhattanConnectionRouter;
import com.cyderex.commons.mf.ui.editors.ManhattanConstraint;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;

public class BPMManhattanConnectionRouter extends DefaultManhattanConnectionRouter implements MFManhattanConnectionRouter.ManhattanStoregeListener {

	/**
	 * Message flow figures in the order they were first added; this order decides each flow's slot
	 * on the pool border.
	 */
	private final List<MessageFlowFigure> messageFlows = new ArrayList<MessageFlowFigure>();

	public BPMManhattanConnectionRouter() {
		super(5);
		// Registering itself is what feeds the messageFlows list; without it computeX finds no
		// flow and every point stays at its default.
		addStoregeListener(this);
	}

	public final void connectionAdded(
			Connection connection, ManhattanConstraint constraint) {
		if (connection instanceof MessageFlowFigure) {
			// Duplicates are ignored, so a flow that is stored again keeps its original slot.
			if (!messageFlows.contains(connection)) {
				messageFlows.add((MessageFlowFigure) connection);
			}
		}
	}

	public final void connectionRemoved(Connection connection) {
		messageFlows.remove(connection);
	}

	/**
	 * Returns the known message flows whose source and target are both pools.
	 */
	private List<MessageFlowFigure> getMessageFlowsPool2Pool() {
		List<MessageFlowFigure> messageFlowsPool2Pool = new ArrayList<MessageFlowFigure>();
		for (MessageFlowFigure conn : messageFlows) {
			if (conn.getSourceAnchor() instanceof PoolFigure.PoolChopboxAnchor &&
					conn.getTargetAnchor() instanceof PoolFigure.PoolChopboxAnchor) {
				
				messageFlowsPool2Pool.add(conn);
			}
		}
		return messageFlowsPool2Pool;
	}

	/**
	 * We want to keep MessageFlows distinct on the pool border (even if they
	 * connect the same nodes).
	 */
	@Override
	protected void removeCollision(IManhattanConnection connection, PointList points) {
		if (connection instanceof MessageFlowFigure) {
			return;
		}
		super.removeCollision(connection, points);
	}

	/*
	 * La coordinata x del punto di partenza dipende da:
	 *  - numero di connessioni sul pool
	 *  - larghezza del pool
	 *  - posizione dell riferimento alla connessione 
	 */
	private Integer computeX(Connection connection) {
		try {
			ConnectionAnchor sourceAnchor = connection.getSourceAnchor();
			ConnectionAnchor targetAnchor = connection.getTargetAnchor();
			if (sourceAnchor instanceof PoolFigure.PoolChopboxAnchor
					&& targetAnchor instanceof PoolFigure.PoolChopboxAnchor) {

				List<MessageFlowFigure> messageFlowsPool2Pool = getMessageFlowsPool2Pool();
				// Using one more token than there are flows splits the width into equal parts and
				// keeps the slots inside the border. Example: 3 pool-to-pool flows and a 400-pixel
				// source pool give tokenCount 4; the second flow in the list has index 2 and is
				// offset by 2*400/4 = 200.
				int tokenCount = messageFlowsPool2Pool.size() + 1;
				if (tokenCount <= 0) {
					return null;
				}
				PoolFigure.PoolChopboxAnchor sourcePoolChopboxAnchor =
					(PoolFigure.PoolChopboxAnchor)sourceAnchor;
				IFigure poolFigure = sourcePoolChopboxAnchor.getOwner();
				// The copy is converted to absolute coordinates, so the pool figure's own bounds
				// are not changed.
				Rectangle bounds = poolFigure.getBounds().getCopy();
				poolFigure.translateToAbsolute(bounds);
				int width = bounds.width;

				int index = messageFlowsPool2Pool.indexOf(connection) + 1;
				// A connection that is not in the list gives index 0; the failed assertion is
				// caught below and logged, and the method returns null.
				Assert.isTrue(index > 0);

				return new Integer((index * width) / tokenCount);
			}
		} 
		catch(Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
		return null;	
	}

	/*
	 * Il punto calcolato ha la stessa coordinata y del punto di riferimento e 
	 * la x spostata del valore calcolato attraverso il metodo 'computeX'
	 */
	protected Point computeNewPoint(Point ref, Connection connection) {	
		Integer x = computeX(connection);
		if (x == null) {
			return ref;
		}
		// The offset is added to the precise x so that fractional coordinates of the reference
		// point survive; y is kept.
		PrecisionPoint r = ref instanceof PrecisionPoint ? (PrecisionPoint) ref : new PrecisionPoint(ref);
		PrecisionPoint p = new PrecisionPoint(r.preciseX + x.intValue(), r.preciseY);
		p.updateInts();
		return p;
	}

	@Override
	protected Point getStartPoint(Connection connection) {
		// Start and end points get the same offset, because both are computed from the source
		// pool's width and the flow's index.
		return computeNewPoint(super.getStartPoint(connection), connection);
	}

	@Override
	protected Point getEndPoint(Connection connection) {		
		return computeNewPoint(super.getEndPoint(connection), connection);
	}

}
