package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;

public interface IMFFigure extends IFigure {

	/**
	 * Keeps 2-pixel margins and draws one black underline along the bottom row of the figure.
	 */
	static final Border TITLE_BORDER = new MarginBorder(2){
		public void paint (final IFigure figure, final Graphics graphics, Insets insets) {
			graphics.pushState();
			try {
				// A copy is used so decrementing height does not alter the figure's bounds; after
				// translating, coordinates are relative to the figure.
				final Rectangle r = figure.getBounds().getCopy();
				graphics.translate(r.getLocation());
				r.height--;
				graphics.setForegroundColor(ColorConstants.black);
				graphics.drawLine(1, r.height, r.width - 2, r.height);
			} finally {
				// Runs even if drawing throws, so the graphics state pushed above is always
				// undone.
				graphics.restoreState();
				graphics.popState();
			}
		}
	};

	/**
	 * If the MFFigure has a content pane (container for child figures), this method returns it.
	 * Otherwise this method returns the figure itself.
	 * 
	 * @return the container responsible for holding other figures
	 */
	IFigure getContentPane();

	/**
	 * Figures implement this form or {@link #update(IMFElement, EditPartViewer)}; by default this
	 * one hands over to the other.
	 */
	default void update(IMFElement model, GraphicalViewer viewer) {
		update(model, (EditPartViewer) viewer);
	}

	default void update(IMFElement model, EditPartViewer viewer) {
	}

	void dispose();
	
	/**
	 * Relocates the direct edit cell editor.
	 * 
	 * @return whether the cell editor has been relocated by this figure
	 */
	boolean relocateDirectEditCellEditor(CellEditor cellEditor);

	/**
	 * Figure whose bounds define the visible outline; NodeFigure uses it for anchor placement and
	 * initial drag feedback bounds.
	 */
	IFigure getFigureForBorder();

}
