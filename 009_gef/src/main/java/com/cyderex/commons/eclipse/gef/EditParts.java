/*
 * Static helpers that forward to GEF edit part and viewer accessors and return their results under
 * declared generic element types, so callers can iterate children, connections, registries and
 * visual part maps without casting. No state is kept, and each method delegates directly to its
 * argument.
 */
package com.cyderex.commons.eclipse.gef;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;

public final class EditParts {

	private EditParts() {
	}
	
	public static List<EditPart> getChildren(EditPart editPart) {
		return editPart.getChildren();
	}

	public static List<GraphicalEditPart> getChildren(GraphicalEditPart parent) {
		return parent.getChildren();
	}

	public static List<ConnectionEditPart> getSourceConnections(GraphicalEditPart editPart) {
		return editPart.getSourceConnections();
	}

	public static List<ConnectionEditPart> getTargetConnections(GraphicalEditPart editPart) {
		return editPart.getTargetConnections();
	}
	
	public static Map<Object, EditPart> getEditPartRegistry(EditPartViewer viewer) {
		return viewer.getEditPartRegistry();
	}

	/**
	 * Overloads are chosen at compile time by the declared argument type, so a GraphicalViewer
	 * held in an EditPartViewer variable gets the EditPart-typed map.
	 */
	public static Map<Object, GraphicalEditPart> getEditPartRegistry(GraphicalViewer viewer) {
		return viewer.getEditPartRegistry();
	}

	public static Map<Object, EditPart> getVisualPartMap(EditPartViewer viewer) {
		return viewer.getVisualPartMap();
	}

	public static Map<IFigure, GraphicalEditPart> getVisualPartMap(GraphicalViewer viewer) {
		return viewer.getVisualPartMap();
	}

	public static GraphicalViewer getViewer(GraphicalEditPart editPart) {
		// The cast throws ClassCastException when the part's viewer is not a GraphicalViewer,
		// while a null viewer passes through as null.
		return (GraphicalViewer) editPart.getViewer();
	}

}
