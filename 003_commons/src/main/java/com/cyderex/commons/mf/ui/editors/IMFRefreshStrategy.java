/*
 * Reacts to model change events, generic over the handler's object type and edit part type. It
 * refreshes through the handler and reports whether the title, the bookmark root figure or custom
 * layers need refreshing, and which explorer views to refresh. It also adjusts child layout
 * constraints and is disposed when no longer needed.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementChangedEvent;

import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

public interface IMFRefreshStrategy<O, E extends EditPart> {
	void refresh(MFElementChangedEvent event, MFRefreshHandler<O, E> h);

	boolean refreshTitle(IMFElement e, MFElementChangedEvent event);

	Set<String> getExplorerViewsToRefresh(IMFElement rootModel, MFElementChangedEvent event);

	boolean refreshBookmarkRootFigure(IMFElement rootModel, MFElementChangedEvent event);

	boolean refreshCustomLayers(
		List<AbstractMFCustomBookmarkLayer> layers, IMFElement rootModel, MFElementChangedEvent event);

	void updateConstraint(Rectangle constraint, GraphicalEditPart child, GraphicalEditPart parent);

	void dispose();
}
