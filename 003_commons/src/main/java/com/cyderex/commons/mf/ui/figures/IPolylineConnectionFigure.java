/*
 * An MF figure that is also a draw2d connection, exposing the polygon decorations at its source
 * and target ends.
 */
package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.PolygonDecoration;

public interface IPolylineConnectionFigure extends IMFFigure, Connection {

	PolygonDecoration getTargetArrow();

	PolygonDecoration getSourceArrow();

}
