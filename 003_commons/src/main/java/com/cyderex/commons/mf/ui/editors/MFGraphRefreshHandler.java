/*
 * Graphical-viewer form of MFRefreshHandler, mapping model objects to GraphicalEditPart and
 * reporting through the MF_GRAPH_REFRESH_HANDLER debug option.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.MFDebug;

import java.util.Map;

import org.eclipse.gef.GraphicalEditPart;

public final class MFGraphRefreshHandler extends MFRefreshHandler<Object, GraphicalEditPart> {

	public MFGraphRefreshHandler(Map<Object, GraphicalEditPart> editPartRegistry, MFGraphEditor graphEditor) {
		super(editPartRegistry,graphEditor, MFDebug.MF_GRAPH_REFRESH_HANDLER);
	}

}
