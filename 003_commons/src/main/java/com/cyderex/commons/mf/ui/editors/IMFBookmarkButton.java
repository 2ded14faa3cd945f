/*
 * Describes a bookmark figure that can be activated, reports its size, reacts to clicks,
 * double-clicks and hover in a viewer, carries an opaque data object, and can be disposed.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;

public interface IMFBookmarkButton extends IFigure {

	void setActivated(boolean activated);

	boolean isActivated();

	Dimension getBookmarkDim();

	boolean clickPerformed();

	boolean doubleClickPerformed(MFScrollingGraphicalViewer graphViewer);

	boolean hoverPerformed(MFScrollingGraphicalViewer graphViewer);

	void dispose();

	void setData(IMFBookmarkButtonData action);
	IMFBookmarkButtonData getData();
	
	public interface IMFBookmarkButtonData{}
	
	
}
