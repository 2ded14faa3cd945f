/*
 * Gives zoom actions a shared zoom manager and keeps them subscribed to its changes. The
 * constructor subscribes and dispose unsubscribes, so each action must be disposed, or the manager
 * keeps a reference to it and keeps calling it.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.Disposable;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Base of the actions that change a diagram's zoom through its zoom manager. The action listens
 * to the manager's zoom changes until it is disposed.
 */
abstract class MFZoomAction extends Action implements ZoomListener, Disposable {

	/**
	 * Subclasses change the zoom through this manager. It is the same one the action listens to.
	 */
	protected final ZoomManager zoomManager;

	protected MFZoomAction(String text, ImageDescriptor image, ZoomManager zoomManager) {
		super(text, image);
		this.zoomManager = zoomManager;
		// Subscribing in the constructor means the action hears every zoom change from the moment
		// it exists.
		zoomManager.addZoomListener(this);
	}

	/**
	 * Called after each zoom change; nothing to update by default.
	 */
	public void zoomChanged(double zoom) {
	}

	public void dispose() {
		// Undoes the subscription made in the constructor.
		zoomManager.removeZoomListener(this);
	}
}
