/*
 * Draw2D figure base for bookmark buttons that only stores an activation flag and a data object
 * for callers. hoverPerformed reports false by default. The nested interface marks the button that
 * adds a bookmark.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.Figure;

public abstract class AbstractMFBookmarkButton extends Figure
		implements
			IMFBookmarkButton {
	
	private boolean activated;
	private IMFBookmarkButtonData data;

	@Override
	public final void setActivated(boolean activated) {
		this.activated = activated;
	}

	@Override
	public final boolean isActivated() {
		return this.activated;
	}

	@Override
	public final void setData(IMFBookmarkButtonData data) {
		this.data = data;
	}

	@Override
	public IMFBookmarkButtonData getData() {
		return this.data;
	}

	@Override
	public boolean hoverPerformed(MFScrollingGraphicalViewer graphViewer) {
		return false;
	}

	/**
	 * Constants for the adding button: always enabled and labelled with "+".
	 */
	public interface IMFAddingBookmarkButton extends IMFBookmarkButton {
		public final static boolean ENABLED = true;
		public final static String TAB_TEXT = "+";
	}
}
