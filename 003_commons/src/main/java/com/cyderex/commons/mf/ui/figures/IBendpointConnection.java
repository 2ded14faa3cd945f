/*
 * Marker type: a draw2d Connection that declares no further methods.
 */
package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Connection;

public interface IBendpointConnection extends Connection {
}
