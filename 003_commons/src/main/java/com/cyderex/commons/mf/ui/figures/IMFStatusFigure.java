/*
 * A figure whose status switches between unselected (0) and selected (1).
 */
package com.cyderex.commons.mf.ui.figures;

public interface IMFStatusFigure extends IMFFigure {
	public static final int UNSELECTED_STATUS = 0;

	public static final int SELECTED_STATUS = 1;

	public void setStatus(int newStatus);
}
