/*
 * Places a direct-edit cell editor over a figure. An IMFFigure may place the editor itself;
 * otherwise a default placement is used. Either way the handler is notified afterward, and errors
 * are logged rather than thrown.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.IMFDirectEditHandler;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

public final class GraphTextCellEditorLocator implements CellEditorLocator {
	private final IFigure figure;
  private final IMFDirectEditHandler handler;
	
	public GraphTextCellEditorLocator(IFigure figure, IMFDirectEditHandler handler) {
		this.figure = figure;
    this.handler = handler;
	}

	public final void relocate(CellEditor cellEditor) {
		try {
			doRelocate(cellEditor);
		} catch (Throwable e) {
			Logs.logError(e, "Cannot relocate cell editor " + cellEditor, MFUIPlugin.getDefault().getBundle());
		}
	}

	private void doRelocate(CellEditor cellEditor) {
		boolean relocated = false;
		if (figure instanceof IMFFigure) {
			relocated = ((IMFFigure)figure).relocateDirectEditCellEditor(cellEditor);
		}
		if (!relocated) {
			Control control = cellEditor.getControl();
			Point pref = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			Rectangle rect = figure.getBounds().getCopy();
			figure.translateToAbsolute(rect);
			// Default placement starts 2 pixels inside the figure's absolute top-left corner and
			// uses the control's preferred size plus 10 in width and 1 in height: a figure at
			// (50,80) with preferred size 60x18 gives bounds (52,82,70,19).
			control.setBounds(rect.x + 2, rect.y+2, pref.x + 10, pref.y + 1);
		}
    handler.postRelocatedDirectEditCellEditor(cellEditor);
	}

}
