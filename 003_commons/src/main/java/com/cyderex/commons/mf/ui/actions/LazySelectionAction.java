/*
 * Base selection action whose enablement is not recomputed when selection changes are notified;
 * the selection is set through setSelection and rechecked through refresh. It also carries an
 * optional location point and notifies registered listeners each time the point is set.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Delayed selection: selection changes are not handled when notified.
 */
public abstract class LazySelectionAction extends MFSelectionAction {
	public LazySelectionAction(IWorkbenchPart part) {
		super(part);
	}

	public LazySelectionAction(IWorkbenchPart part, int style) {
		super(part, style);
	}

	public void dispose() {
		super.dispose();
		// After dispose the action no longer holds a workbench part.
		setWorkbenchPart(null);
	}

	/**
	 * Final and empty, so subclasses cannot restore immediate handling.
	 */
	protected final void handleSelectionChanged() {
		// do nothing
	}

	public final void refresh() {
		super.refresh();
	}

	// LOCATION
	private Point location;

	/**
	 * Stores a copy, so later changes to the caller's point do not reach it; listeners get a copy
	 * of the old value and the stored new one. Null clears the location.
	 */
	public final void setLocation(Point location) {
		if (location != null) {
			// use a clone in order to prevent changes
			location = location.getCopy();
		}
		Point oldLocation = this.location;
		if (oldLocation != null)
			// use a clone in order to prevent changes
			oldLocation = oldLocation.getCopy();
		this.location = location;
		notifyLocationChanged(oldLocation, location);
	}

	protected final Point getLocation() {
		return location;
	}

	// SELECTION
	public final void setSelection(ISelection selection) {
		super.setSelection(selection);
	}

	// LOCATION LISTENER
	public static interface ILocationListener {
		/**
		 * The location was changed
		 * 
		 * @param oldLocation
		 * @param newLocation
		 */
		void locationChanged(Point oldLocation, Point newLocation);
	}

	private final List<ILocationListener> locationListeners = new ArrayList<ILocationListener>();

	/**
	 * Null and duplicate listeners are ignored.
	 */
	public final void addLocationListener(final ILocationListener listener) {
		if (locationListeners == null || listener == null
				|| locationListeners.contains(listener))
			return;
		locationListeners.add(listener);
	}

	public final void removeLocationListener(final ILocationListener listener) {
		if (locationListeners == null || listener == null
				|| !locationListeners.contains(listener))
			return;
		locationListeners.remove(listener);
	}

	protected final void notifyLocationChanged(Point oldLocation, Point newLocation) {
		// Iterates over a snapshot, so listeners may add or remove listeners during notification;
		// a throwing listener is logged and the rest still run.
		for (final ILocationListener listener : new ArrayList<ILocationListener>(locationListeners))
			try {
				listener.locationChanged(oldLocation, newLocation);
			} catch (final Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
	}
}
