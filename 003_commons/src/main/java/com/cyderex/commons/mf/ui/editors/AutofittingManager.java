/*
 * Reapplies the viewer's fit-zoom mode whenever the viewport's ancestors are added, moved or
 * removed, or the zoom changes. install moves the ancestor listener to the new viewport and
 * triggers a fit. perform posts the work to the display thread, and the isAutofitting flag drops
 * new requests while one is pending. During the fit, the zoom listener is detached so that its own
 * setZoomAsText does not call perform again. It is reattached only when the run reaches the end of
 * the fit.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.List;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.editparts.ZoomManager;

final class AutofittingManager implements AncestorListener, ZoomListener {

	private Viewport viewport;
	
	private MFScrollingGraphicalViewer viewer;

	/**
	 * True from the moment perform posts a run until that run finishes or fails to post; calls
	 * made in between are dropped, not queued.
	 */
	private boolean isAutofitting;

	/**
	 * Detaches from the previous viewer and viewport first. It does not attach the zoom listener
	 * itself; perform does that after a successful fit. A null viewport clears the viewer and
	 * triggers no fit.
	 */
	public void install(final Viewport viewport, final MFScrollingGraphicalViewer viewer) {

		if(this.viewer!=null) {
			final ZoomManager zoomManager = this.viewer.getZoomManager();
			if(zoomManager!=null)
				zoomManager.removeZoomListener(this);
		}
		if(this.viewport!=null) {
			this.viewport.removeAncestorListener(this);
		}
		
		this.viewport = viewport;
		
		if(this.viewport!=null) {
			this.viewer = viewer;
			this.viewport.addAncestorListener(this);
			// Checked only after the ancestor listener has been added, so a null viewer throws
			// while the new viewport is already listened to.
			Preconditions.checkNotNull(this.viewer);
			perform();
		}
		else {
			this.viewer = null;
		}
	}

	@Override
	public void zoomChanged(double zoom) {
		perform();
	}

	@Override
	public void ancestorAdded(IFigure ancestor) {
		perform();
	}

	@Override
	public void ancestorMoved(IFigure ancestor) {
		perform();
	}

	@Override
	public void ancestorRemoved(IFigure ancestor) {
		perform();
	}

	public void perform() {
		if(isAutofitting) {
			// If an autofitting is in progress and some changes happen we should refresh again after current refreshing 
			// but we have the danger of loop -> not fixed 
			return;
		}
		
		try {
			isAutofitting = true;
			
    		Displays.getDisplay().asyncExec(new Runnable() {
    			public void run() {
    				try {
		        		
		        		if(viewer==null) return;
		        		
		        		final ZoomManager zoomManager = viewer.getZoomManager();
		        		if(zoomManager==null) return;
		        		
		        		// Each return between here and addZoomListener, such as autofit mode NONE
		        		// or an empty client area, leaves the zoom listener detached until a later
		        		// run reaches the end.
		        		zoomManager.removeZoomListener(AutofittingManager.this);
		        		
		        		final MFScrollingGraphicalViewer.AutofitMode afMode = viewer.getAutofitMode();
		        		if(afMode==null || MFScrollingGraphicalViewer.AutofitMode.NONE==afMode) return;
		        		
		        		final RootEditPart rootEditPart = viewer.getRootEditPart();
		        		if(rootEditPart==null) return;
		        		final List<?> children = rootEditPart.getChildren();

		        		// With no children under the root edit part there is nothing to fit.
		        		if(children==null || children.isEmpty()) {
		        			// no content -> no fitting
		        			return;
		        		}

		        		Preconditions.checkArgument(viewer.getViewport()==viewport);

		        		Dimension d = viewport.getClientArea().getSize();
		        		if(d.isEmpty()) return;

		        		// HORIZONTAL maps to FIT_WIDTH, VERTICAL to FIT_HEIGHT and BOTH to
		        		// FIT_ALL; any other mode only reattaches the listener.
		        		if(MFScrollingGraphicalViewer.AutofitMode.HORIZONTAL == afMode)
        					zoomManager.setZoomAsText(ZoomManager.FIT_WIDTH);
	        			else if(MFScrollingGraphicalViewer.AutofitMode.VERTICAL == afMode)
	        				zoomManager.setZoomAsText(ZoomManager.FIT_HEIGHT);
	        			else if(MFScrollingGraphicalViewer.AutofitMode.BOTH == afMode)
	        				zoomManager.setZoomAsText(ZoomManager.FIT_ALL);
		        		
		        		zoomManager.addZoomListener(AutofittingManager.this);
					} catch (Throwable exception) {
						Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
					}
					finally {
						// Cleared here, on the display thread, rather than after asyncExec
						// returns, so requests stay blocked until the fit has actually run.
						isAutofitting = false;
					}
				} 
        	});
		}
		catch(Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
			// Resets the flag when posting itself fails, because the Runnable that would reset it
			// will never run.
			isAutofitting = false;
		}
	}
	
}
