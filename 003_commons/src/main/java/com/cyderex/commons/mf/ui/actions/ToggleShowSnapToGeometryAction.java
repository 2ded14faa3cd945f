package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * An action that switches the "Snap to Geometry" property of the diagram.
 * 
 *
 */
public class ToggleShowSnapToGeometryAction extends Action {
	
	private GraphicalViewer diagramViewer;
	
	public static final String LABEL = "Snap to Geometry";

	public ToggleShowSnapToGeometryAction(GraphicalViewer diagramViewer) {
		super(LABEL, IAction.AS_CHECK_BOX);
		this.diagramViewer = diagramViewer;
		setToolTipText(LABEL);
		setId(GEFActionConstants.TOGGLE_SNAP_TO_GEOMETRY);
		setActionDefinitionId(GEFActionConstants.TOGGLE_SNAP_TO_GEOMETRY);
		// isChecked is overridden to read the viewer, so this copies the current snap property
		// into the stored check state.
		setChecked(isChecked());
	}

	/**
	 * Indicates whether the geometry snapper feature is enabled, or not.
	 */
	public boolean isChecked() {
		Boolean val = (Boolean) diagramViewer
				.getProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED);
		// An unset property counts as snapping disabled.
		if (val != null)
			return val.booleanValue();

		return false;
	}

	/**
	 * Toggles the geometry snapper feature.
	 */
	public void run() {
		// The new state is derived from the viewer property, not from the action's stored check
		// state.
		boolean val = !isChecked();
		diagramViewer.setProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED,
				new Boolean(val));
	}

}
