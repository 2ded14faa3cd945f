package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * An action that switches the visibility of the grid in the diagram.
 * 
 *
 */
public class ToggleShowGridAction extends Action {

	private GraphicalViewer diagramViewer;
	
	public static final String LABEL="Show Grid";

	public ToggleShowGridAction(GraphicalViewer diagramViewer) {
		super(LABEL, IAction.AS_CHECK_BOX);
		this.diagramViewer = diagramViewer;
		setToolTipText(LABEL);
		setId(GEFActionConstants.TOGGLE_GRID_VISIBILITY);
		setActionDefinitionId(GEFActionConstants.TOGGLE_GRID_VISIBILITY);
		// isChecked is overridden to read the viewer, so this copies the current grid property
		// into the stored check state.
		setChecked(isChecked());
	}

	/**
	 * Indicates whether the grid is visible, or not.
	 */
	public boolean isChecked() {
		Boolean val = (Boolean) diagramViewer
				.getProperty(SnapToGrid.PROPERTY_GRID_VISIBLE);
		// An unset property counts as a hidden grid.
		if (val != null)
			return val.booleanValue();

		return false;
	}

	/**
	 * Toggles the visibility of the grid.
	 */
	public void run() {
		// The new state is derived from the viewer property, not from the action's stored check
		// state.
		boolean val = !isChecked();
		diagramViewer.setProperty(SnapToGrid.PROPERTY_GRID_VISIBLE, new Boolean(
				val));
	}

}
