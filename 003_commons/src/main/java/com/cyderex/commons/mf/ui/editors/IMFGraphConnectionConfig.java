/*
 * Configures graph connections: the qualified name of their bendpoints, whether they resize,
 * double clicks, reconnection commands for either end, and the figure and edit policies they are
 * built with.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ReconnectRequest;

public interface IMFGraphConnectionConfig extends IMFDirectEditHandlerProvider {
	String getBendpointsQName();

	boolean isResizable();
	
	IMFDoubleClickHandler getDoubleClickHandler();

	Command getReconnectSourceCommand(ReconnectRequest request);

	Command getReconnectTargetCommand(ReconnectRequest request);

	IMFFigure createFigure();

	MFLayoutEditPolicy createLayoutEditPolicy();

	EditPolicy createGraphicalNodeEditPolicy();
}
