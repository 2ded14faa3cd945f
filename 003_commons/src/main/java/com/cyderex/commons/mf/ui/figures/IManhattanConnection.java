package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Connection;

/**
 * Marker interface to denote that a connection is drawn as a Manhattan connection.
 *
 */
public interface IManhattanConnection extends Connection {

}
