/*
 * Holds the selection and drop location that a selection-driven command works on, and tells
 * registered location listeners each time the location is set. setSelection and setLocation store
 * copies or references that subclasses read back through getSelection, getLocation and
 * getSnappedLocation. getSnappedLocation aligns the stored point to the current viewer's grid, and
 * the protected setLocation writes that aligned point into two attributes of a model element.
 * Subclasses supply the canExecute, execute, undo and redo logic, and canPreExecute lets the
 * building actions check the command before it runs.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;

public abstract class SelectionCommand extends AbstractMFCommand {
	
	/**
	 * Stored as given, not copied, so later changes to the caller's list show through here; may be
	 * null until setSelection is called.
	 */
	private List<?> selection;
	/**
	 * Always a private copy or null, so callers cannot move it after setting it.
	 */
	private Point location;
	
	public SelectionCommand(String modelId) {
		super(modelId);
	}

	protected final Point getLocation() {
		return location;
	}

	protected final List<?> getSelection() {
		return selection;
	}

	/**
	 * The list reference is kept, so the caller must not reuse it for something else while the
	 * command lives.
	 */
	public final void setSelection(List<?> selection) {
		this.selection = selection;
	}

	public final void setLocation(Point location) {
		if (location != null) {
			// The incoming point is copied so that later changes by the caller do not move the
			// stored location.
			location = location.getCopy();
		}
		final Point oldLocation = this.location != null ? this.location.getCopy() : null;
		this.location = location;
		// Listeners are told on every call, even when the new point equals the old one, and either
		// argument may be null.
		notifyLocationChanged(oldLocation, location);
	}
	
	/**
	 * Only the first selected item is looked at: an edit part yields its model when that model is
	 * an IMFElement, a bare IMFElement is returned as is, and anything else, or an empty or null
	 * selection, gives null.
	 */
	public final IMFElement getSingleSelectedModel() {
		if (getSelection() == null || getSelection().isEmpty()) {
			return null;
		}
		final Object sel = getSelection().get(0);
		if (sel instanceof EditPart) {
			final Object selObj = ((EditPart)sel).getModel();
			if (selObj instanceof IMFElement) {
				return (IMFElement)selObj;
			}
		}
		return sel instanceof IMFElement ? (IMFElement)sel : null;
	}
	
	/**
	 * Writes nothing when no location has been set; otherwise both coordinates are written as
	 * decimal strings, for example a snapped point (40, 60) gives "40" and "60".
	 */
	protected final void setLocation(final IMFElement elem, final String xQName, final String yQName) {
		final Point location = getSnappedLocation();
		if (location == null) {
			return;
		}
		setAttribute(elem, xQName, String.valueOf(location.x));
		setAttribute(elem, yQName, String.valueOf(location.y));
	}

	/**
	 * The stored point is copied first, so snapping never alters the location that listeners and
	 * getLocation see.
	 */
	public final Point getSnappedLocation() {
		final Point location = getLocation();
		if (location == null) {
			return null;
		}
		final Point snappedLocation = location.getCopy();
		final MFScrollingGraphicalViewer viewer = getMFScrollingGraphicalViewer();
		if (viewer != null) {
			// Each coordinate is passed through normalize with the viewer's grid spacing.
			final int gridSpacing = IGridableFigure.Helper.getGridSpacing(viewer);
			snappedLocation.x = IGridableFigure.Helper.normalize(snappedLocation.x, gridSpacing);
			snappedLocation.y = IGridableFigure.Helper.normalize(snappedLocation.y, gridSpacing);
		} else {
			// Without a viewer the copy is returned unsnapped and only a warning is logged.
			Logs.logWarning("Missing viewer", MFUIPlugin.getDefault().getBundle());
		}
		return snappedLocation;
	}

	@Override
	public abstract boolean canExecute();

	/**
	 * Checked by the actions that build this command, before it is run. By default the same check
	 * as canExecute.
	 */
	public boolean canPreExecute() {
		return canExecute();
	}

	@Override
	public abstract void execute();
	@Override
	public abstract void undo();
	@Override
	public abstract void redo();
	
	/**
	 * Final and set at construction, so it is never null while the object is in use.
	 */
	private final List<LazySelectionAction.ILocationListener> locationListeners = new ArrayList<LazySelectionAction.ILocationListener>();

	/**
	 * Null and already registered listeners are ignored, so each listener is notified at most once
	 * per change.
	 */
	public final void addLocationListener(final LazySelectionAction.ILocationListener listener) {
		if (locationListeners == null) {
			return;
		}
		if (listener == null) {
			return;
		}
		if (locationListeners.contains(listener)) {
			return;
		}
		locationListeners.add(listener);
	}

	public final void removeLocationListener(final LazySelectionAction.ILocationListener listener) {
		if (locationListeners == null) {
			return;
		}
		if (listener == null) {
			return;
		}
		if (!locationListeners.contains(listener)) {
			return;
		}
		locationListeners.remove(listener);
	}

	protected final void notifyLocationChanged(final Point oldLocation, final Point newLocation) {
		/*
		 * Serve la copia per evitare ConcurrentModificationException
		 */
		for (final LazySelectionAction.ILocationListener listener : new ArrayList<LazySelectionAction.ILocationListener>(locationListeners)) {
			try {
				// Listeners run in order of registration.
				listener.locationChanged(oldLocation, newLocation);
			} catch (Throwable e) {
				// A failing listener is logged and the remaining listeners are still notified.
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
	}

}
