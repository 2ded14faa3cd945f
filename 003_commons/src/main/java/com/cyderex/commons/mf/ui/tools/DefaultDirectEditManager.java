/*
 * Direct-edit manager whose per-element behavior comes from an IMFDirectEditHandler. The handler
 * decides whether editing is enabled, fills the initial text, and supplies the optional frame
 * figure. It is also called after each relocation through the GraphTextCellEditorLocator built in
 * the constructor. A listener on the viewport's view location closes an open editor when the
 * diagram scrolls.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.IMFDirectEditHandler;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editors.TextGraphCellEditor;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public final class DefaultDirectEditManager extends DirectEditManager2 {

  private final IMFDirectEditHandler handler;

	public DefaultDirectEditManager(GraphicalEditPart source, Class<? extends CellEditor> editorType, IMFDirectEditHandler handler) {
		super(source, editorType, new GraphTextCellEditorLocator(source.getFigure(), handler));
		this.handler = handler;
		MFScrollingGraphicalViewer graphicalViewer = (MFScrollingGraphicalViewer)source.getViewer();
		Viewport viewPort = graphicalViewer.getViewport();
		// Without a viewport, only a trace line is printed and no scroll listener is added.
		if (viewPort == null) {
			MFDebugHelper.printOutTraceLine();
		} else {
			viewPort.addPropertyChangeListener(Viewport.PROPERTY_VIEW_LOCATION, new PropertyChangeListener() {
			
				public void propertyChange(PropertyChangeEvent evt) {
					try {
						CellEditor cellEditor = getCellEditor();
						Control control = cellEditor != null ? cellEditor.getControl() : null;
						// Only a live, visible editor is closed, and any error is logged rather
						// than propagated out of the listener.
						if (control != null && !control.isDisposed() && control.isVisible()) {
							bringDown();
						}
					} catch (Throwable e) {
						Logs.logError(e, MFUIPlugin.getDefault().getBundle());
					}
				}
			});
		}
		// A plain TextCellEditor is accepted, but a warning naming the preferred type is logged.
		if (editorType == TextCellEditor.class) {
		  Logs.logWarning(null, "Use " + TextGraphCellEditor.class.getSimpleName() + " instead of " + TextCellEditor.class.getSimpleName(), MFUIPlugin.getDefault().getBundle());
		}
	}
	
	@SuppressWarnings("deprecation")
  @Override
	public void show() {
		try {
			// If the handler reports the model as not editable, nothing is shown; any failure,
			// including a model that is not an IMFElement, is logged instead of thrown.
			if (!handler.isEnabled((IMFElement)getEditPart().getModel())) {
				return;
			}
			super.show();
		} catch (Throwable exception) {
			// The edit part's text is flattened to one line and cut to 300 characters for the log
			// message.
			String ep = StringUtils.abbreviate(StringUtils.replaceChars("" + getEditPart(), '\n', ' '), 300);
			Logs.logError(exception, "Cannot show direct edit for " + ep, MFUIPlugin.getDefault().getBundle());
		}
	}

	@Override
  protected void initCellEditor() {
		CellEditor cellEditor = getCellEditor();
		Text text = getCellEditorText(cellEditor);
		handler.initialText(text, (IMFElement)getEditPart().getModel(), getEditPart());
    // Selecting everything lets the first keystroke replace the initial text.
    text.selectAll();
	}
	
	/**
	 * Returns the control if it is a Text, otherwise the Text adapter of an adaptable editor,
	 * otherwise null.
	 */
	public static final Text getCellEditorText(CellEditor cellEditor) {
	  Control control = cellEditor.getControl();
	  if (control instanceof Text) {
	    return (Text)control;
	  }
	  if (cellEditor instanceof IAdaptable) {
	    return ((IAdaptable)cellEditor).getAdapter(Text.class);
	  }
	  return null;
	}

  @Override
  protected IFigure createCellEditorFrame() {
    return handler.createCustomCellEditorFrame();
  }
}
