/*
 * Direct-edit manager that can replace GEF's standard feedback with a custom frame figure, drawn
 * on the feedback layer around the editor control. A subclass supplies the frame through
 * createCellEditorFrame. When that yields a figure, showFeedback adds and positions it and
 * eraseFeedback removes and discards it; otherwise both use the inherited feedback.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public abstract class DirectEditManager2 extends DirectEditManager {

	private IFigure cellEditorFrame;
	private boolean showingFeedback;

	public DirectEditManager2(GraphicalEditPart source, Class<? extends CellEditor> editorType, CellEditorLocator locator) {
		super(source, editorType, locator);
	}

	@Override
	protected void eraseFeedback() {
		if (!isCustom()) {
			super.eraseFeedback();
		} else {
			if (showingFeedback) {
        LayerManager.Helper.find(getEditPart()).getLayer("Feedback Layer").remove(getCellEditorFrame());
        cellEditorFrame = null;
        getEditPart().eraseSourceFeedback(getDirectEditRequest());
				showingFeedback = false;
			}
		}
	}

	/**
	 * The frame is created lazily; a creation error is logged and leaves null, which isCustom
	 * treats as a request for standard feedback.
	 */
	protected IFigure getCellEditorFrame() {
		if (cellEditorFrame == null) {
			try {
				cellEditorFrame = createCellEditorFrame();
			} catch (Throwable e) {
				Logs.logError(e, "Cannot create frame figure for required direct editor " + getCellEditor(), MFUIPlugin.getDefault().getBundle());
			}
		}
		return cellEditorFrame;
	}

  protected abstract IFigure createCellEditorFrame();

	private void placeBorder() {
	  Control ctrl = getCellEditor().getControl();
		if (showingFeedback && ctrl != null && !ctrl.isDisposed()) {
      // Positioning runs later on the UI thread, so the flag and the control are checked again
      // inside the runnable, because the editor may have closed in between.
      ctrl.getDisplay().asyncExec(new Runnable() {
	
	  		public void run() {
	  			try {
	  			  if (!showingFeedback || ctrl == null || ctrl.isDisposed()) {
	  			    return;
	  			  }
	  				IFigure shadow = getCellEditorFrame();
	  				// Example: control bounds (300,200,80,20), frame insets of 4 and a canvas
	  				// origin at display (100,50) give (196,146,88,28) before conversion to the
	  				// frame's relative coordinates.
	  				Rectangle b = new Rectangle(getCellEditor().getControl().getBounds());
	  				b.expand(shadow.getInsets());
	  				FigureCanvas figureCanvas = getCellEditorFigureCanvas(getCellEditor());
  					if (figureCanvas != null) {
  						Point displayLocation = figureCanvas.toDisplay(0, 0);
  						b.translate(-displayLocation.x, -displayLocation.y);
  					}
  					shadow.translateToRelative(b);
	  				shadow.setBounds(b);
	  			} catch (Throwable e) {
	  				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
	  			}
	  		}
	  	});
		}
	}
	
	private static FigureCanvas getCellEditorFigureCanvas(CellEditor cellEditor) {

		if (cellEditor instanceof IAdaptable) {
			return ((IAdaptable)cellEditor).getAdapter(FigureCanvas.class);
		}
		return null;
	}
	
	/**
	 * Copies loc and, only when the text is not the editor's own control and the editor adapts to
	 * a FigureCanvas, raises each coordinate to at least 2 and adds the canvas's display origin:
	 * (0,10) with origin (100,50) gives (102,60).
	 */
	public static org.eclipse.draw2d.geometry.Point relocateToFigureCanvas(org.eclipse.draw2d.geometry.Point loc, CellEditor cellEditor, Text cellEditorText) {
		if (loc == null) {
			return null;
		}
		loc = loc.getCopy();
		if (!(cellEditorText == cellEditor.getControl())) {
			if (cellEditor instanceof IAdaptable) {
				FigureCanvas figureCanvas = getCellEditorFigureCanvas(cellEditor);
				if (figureCanvas != null) {
					Point displayLocation = figureCanvas.toDisplay(0, 0);
					loc.x = Math.max(loc.x, 2) + displayLocation.x;
					loc.y = Math.max(loc.y, 2) + displayLocation.y;
				}
			}
		}
		return loc;
	}

	private void showCellEditorFrame() {
		LayerManager.Helper.find(getEditPart()).getLayer("Feedback Layer").add(getCellEditorFrame());
		placeBorder();
	}

  @Override
	public void showFeedback() {
		if (!isCustom()) {
			super.showFeedback();
		} else {
			// On the first show, placeBorder still sees the flag as false and does nothing; the
			// call made after the flag is set does the positioning.
			if (!showingFeedback) {
				showCellEditorFrame();
			}
			showingFeedback = true;
			showCellEditorFrame();
      getEditPart().showSourceFeedback(getDirectEditRequest());
		}
	}
	
	private boolean isCustom() {
	  if (getCellEditorFrame() != null) {
	    return true;
	  } else {
	    return false;
	  }
	}
}
