/*
 * Marks edit parts that expose the bookmark-layer listener type defined on
 * DefaultGraphicalNodeEditPart.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.EditPart;

public interface GraphicalEditPartWithBookmark extends EditPart{

	public DefaultGraphicalNodeEditPart.ListenerForBookmarkLayer getListenerForBookmarkLayer();
}
