package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

/**
 * Figure that hands out two child figures, one deciding where a connection's source end lands and
 * one its target end.
 */
public interface IFakeConnectionOwnerFiguresProvider extends IFigure {

	public IConnectionSourceAnchorFigure getConnectionSourceAnchorFigure();
	public IConnectionTargetAnchorFigure getConnectionTargetAnchorFigure();
	
	/**
	 * Common contract for figures that compute the point where a connection end attaches.
	 */
	public interface IAnchorLocationBuilder extends IFigure {
		/**
		 * Builds the location of the connection's anchor.
		 * @param connection
		 * @param defaultLocation
		 * @return the anchor location as a point.
		 */
		public Point buildAnchorLocation(Connection connection, Point defaultLocation);
	}
	
	public interface IConnectionSourceAnchorFigure extends IFigure, IAnchorLocationBuilder {}
	
	public interface IConnectionTargetAnchorFigure extends IFigure, IAnchorLocationBuilder {}

}
