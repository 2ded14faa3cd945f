/*
 * Configures graph nodes: the qualified names of their X and Y coordinates, double clicks, the
 * model children and connections they show, and their figures and edit policies. It also reports a
 * node's position as GraphModelInfo.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

import java.util.List;

import org.eclipse.gef.EditPolicy;

public interface IMFGraphNodeConfig extends IMFDirectEditHandlerProvider {
	String getXQName();

	String getYQName();
	
	IMFDoubleClickHandler getDoubleClickHandler();

	List<?> getModelChildren(IMFElement element, IModelChildrenBuilderContext context);

	List<?> getModelTargetConnections(IMFElement element);

	List<?> getModelSourceConnections(IMFElement element);

	GraphModelInfo getGraphModelInfo(IMFElement e);

	MFLayoutEditPolicy createLayoutEditPolicy();

	EditPolicy createGraphicalNodeEditPolicy();

	IMFFigure createFigure(IMFElement e, IMFFigureBuilderContext context);

	/**
	 * Immutable pair of integer coordinates; no range is checked, so negative values pass through.
	 */
	public static final class GraphModelInfo {
		public final int x;
		public final int y;

		public GraphModelInfo(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}
}
