/*
 * Shows a grid model element as a draw2d figure whose children are the grid's cells inside a ring
 * of GridControl handles. getModelChildren emits the children row by row in a (rows + 2) by
 * (columns + 2) order. createFigure gives the figure a GridLayout with columns + 2 columns, so
 * that order fills the layout one grid row per line. Both methods fetch the Grid through
 * getGridHelper and compute the same ghost flag: it grays the figure and is passed to every
 * control.
 */
package com.cyderex.ide.ui.grid.editparts;

import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.grid.editparts.GridControl.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.swt.graphics.Color;

public final class GridEditPart extends GridItemEditPart {

	public static final Color BG_COLOR = ColorConstants.buttonDarker;
	public static final Color FG_COLOR = ColorConstants.black;
	

	/**
	 * Passing true enables open-request handling in GridItemEditPart, so opening a ghost grid
	 * jumps to its master page.
	 */
	public GridEditPart() {
		super(true);
	}

	/**
	 * Order matters: a 2x3 grid yields NONE, DOWN, DOWN, DOWN_LAST, NONE, then RIGHT, its cells,
	 * LEFT for the first row and RIGHT_LAST, its cells, LEFT_LAST for the second, then NONE, UP,
	 * UP, UP_LAST, NONE. Each handle carries the edge cell it sits beside.
	 */
	protected List getModelChildren() {
		boolean ghostFlag = (getModel() instanceof IWebMLElement) && !belongToPage();
		Grid grid = (Grid) getGridHelper().getGridItem((IWebMLElement)getModel());
		int rowCount = grid.getRowCount();
		int colCount = grid.getColumnCount();

		// An empty grid has no children at all, not even corner controls.
		if (rowCount == 0 || colCount == 0)
			return Collections.emptyList();

		// the cells are surrounded by a ring of grid controls (corners have no control)
		List<Object> children = new ArrayList<Object>((rowCount + 2) * (colCount + 2));
		// Corner slot: a NONE control with no cell, so the top edge lines up with the layout
		// columns.
		children.add(new GridControl(Type.NONE, null, ghostFlag));
		for (int j = 0; j < colCount; j++) {
			// Only the final column gets DOWN_LAST; the other three edges follow the same
			// last-item rule.
			if (j != colCount - 1)
				children.add(new GridControl(Type.DOWN, grid.get(0, j), ghostFlag));
			else
				children.add(new GridControl(Type.DOWN_LAST, grid.get(0, j), ghostFlag));
		}
		children.add(new GridControl(Type.NONE, null, ghostFlag));
		for (int i = 0; i < rowCount; i++) {
			if (i != rowCount - 1)
				children.add(new GridControl(Type.RIGHT, grid.get(i, 0), ghostFlag));
			else
				children.add(new GridControl(Type.RIGHT_LAST, grid.get(i, 0), ghostFlag));
			for (int j = 0; j < colCount; j++) {
				GridCell cell = grid.get(i, j);
				// Null cells are skipped, so such a row contributes fewer than columns + 2
				// children.
				if (cell != null)
					children.add(cell.getModelCell());
			}
			if (i != rowCount - 1)
				children.add(new GridControl(Type.LEFT, grid.get(i, colCount - 1), ghostFlag));
			else
				children.add(new GridControl(Type.LEFT_LAST, grid.get(i, colCount - 1), ghostFlag));
		}
		children.add(new GridControl(Type.NONE, null, ghostFlag));
		for (int j = 0; j < colCount; j++) {
			if (j != colCount - 1)
				children.add(new GridControl(Type.UP, grid.get(rowCount - 1, j), ghostFlag));
			else
				children.add(new GridControl(Type.UP_LAST, grid.get(rowCount - 1, j), ghostFlag));
		}
		children.add(new GridControl(Type.NONE, null, ghostFlag));

		return children;
	}

	@Override
	protected IFigure createFigure() {
		IFigure figure = new Figure() {
			@Override
			public final Dimension getPreferredSize(int wHint, int hHint) {
				// Clamps the preferred size to at least 50 by 30; for example, a computed 20x40
				// becomes 50x40.
				Dimension dim = super.getPreferredSize(wHint, hHint);
				final int prefWidth = 50;
				if (dim.width < prefWidth) {
					dim.width = prefWidth;
				}
				final int prefHeight = 30;
				if (dim.height < prefHeight) {
					dim.height = prefHeight;
				}
				return dim;
			}
		};
		figure.setOpaque(true);

		// Ghost grids, those under an inherited custom location, get a gray fill and gray border
		// instead of the normal colors.
		boolean ghostFlag = (getModel() instanceof IWebMLElement) && !belongToPage();

		if (!ghostFlag) {
			figure.setBackgroundColor(GridEditPart.BG_COLOR);
			figure.setBorder(AbstractLayoutElementEditPart.VALID_BORDER);
		}
		else {
			figure.setBackgroundColor(ColorConstants.gray);
			figure.setBorder(AbstractLayoutElementEditPart.GRAY_LINE_BORDER);
		}

		GridLayout gridLayout = new GridLayout();
		Grid grid = (Grid) getGridHelper().getGridItem((IWebMLElement)getModel());
		// The two extra columns hold the left and right controls, and must match the row width
		// produced by getModelChildren.
		gridLayout.numColumns = grid.getColumnCount() + 2;
		gridLayout.marginWidth = 2;
		gridLayout.marginHeight = 2;
		gridLayout.horizontalSpacing = 2;
		gridLayout.verticalSpacing = 2;
		figure.setLayoutManager(gridLayout);
		return figure;
	}

	@Override
	protected void createEditPolicies() {
		// Component requests go to GridComponentEditPolicy; dragging uses a policy that shows no
		// resize handles.
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new GridComponentEditPolicy());
		installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new NonResizableEditPolicy());
	}

	protected void refreshVisuals() {
		// Fills horizontally and grabs spare width, but not height, inside the parent's layout.
		GridData gd = new GridData(GridData.FILL, 0, true, false);
		((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), gd);
	}

}
