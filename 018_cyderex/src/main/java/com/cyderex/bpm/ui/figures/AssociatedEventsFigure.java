/*
 * Holds a subprocess's attached catching events in a transparent toolbar content pane that fills
 * the figure. The event figures go into that pane, not into this figure. Update, dispose and
 * direct edit do nothing, and the figure itself is the one its border follows.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.ContentPaneHelper;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;

/**
 * The catching events attached to an embedded subprocess, in a row along its border (laid out as
 * the catching events of a task are).
 */
public class AssociatedEventsFigure extends Figure implements IBPMFigure {

	private final IFigure contentPane;

	public AssociatedEventsFigure() {
		setOpaque(false);
		// StackLayout gives the only child, the content pane, the whole client area.
		setLayoutManager(new StackLayout());
		contentPane = ContentPaneHelper.newToolbarContentPaneFigure(true, 1, true, -1, -1, -1, toString());
		// Border and background are cleared so only the event figures are visible.
		contentPane.setBorder(null);
		contentPane.setBackgroundColor(null);
		add(contentPane);
	}

	public IFigure getContentPane() {
		return contentPane;
	}

	public void update(IMFElement model, GraphicalViewer viewer) {
		// the events are the children: nothing of the container itself is shown
	}

	public void dispose() {
	}

	public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
		return false;
	}

	public IFigure getFigureForBorder() {
		return this;
	}
}
