/*
 * Polyline connection figure base whose model type must be a connection element.
 */
package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.mf.IMFConnection;

public abstract class AbstractMFPolylineConnectionFigure<T extends IMFConnection> extends AbstractPolylineConnectionFigure<T> {

}
