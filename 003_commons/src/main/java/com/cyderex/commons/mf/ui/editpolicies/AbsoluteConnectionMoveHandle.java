package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.swt.graphics.Color;

public final class AbsoluteConnectionMoveHandle extends AbsoluteMoveHandle {

	/**
	 * Constructs an AbsoluteConnectionMoveHandle with the given host.
	 * 
	 * @param host
	 *            the host
	 */
	public AbsoluteConnectionMoveHandle(ConnectionEditPart host) {
		super(host);
	}
	
	/**
	 * Uses the connection figure's own foreground color instead of the fixed black selection
	 * color.
	 */
	protected Color getColor() {
		return getOwnerFigure().getForegroundColor();
	}
}
