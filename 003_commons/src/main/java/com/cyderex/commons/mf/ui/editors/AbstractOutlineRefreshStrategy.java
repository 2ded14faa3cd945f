/*
 * Base outline refresh strategy: for each delta on the "name" attribute it prepares the changed
 * element's parent for refresh, then lets the subclass refresh the outline. The title, bookmark
 * and custom layer hooks report that nothing was refreshed, and no explorer views are named.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;

import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

public abstract class AbstractOutlineRefreshStrategy implements IMFOutlineRefreshStrategy {

  @Override
  public final void refresh(MFElementChangedEvent event, MFRefreshHandler<Object, EditPart> handler) {
    // The parents are prepared before refreshOutline runs, so the subclass works with them already
    // marked.
    for (IMFElementDelta delta : event.getDeltasByAttributeName("name")) {
      handler.prepareToRefresh(delta.getElement().getParentElement());
    }
    refreshOutline(event, handler);
  }

  protected abstract void refreshOutline(MFElementChangedEvent event, MFRefreshHandler<Object, EditPart> handler);

  @Override
  public final boolean refreshTitle(IMFElement elem, MFElementChangedEvent event) {
    return false;
  }

  @Override
  public Set<String> getExplorerViewsToRefresh(IMFElement graphEditorElement, MFElementChangedEvent event) {
    return null;
  }

  @Override
  public boolean refreshBookmarkRootFigure(IMFElement elem, MFElementChangedEvent event) {
    return false;
  }

  @Override
  public boolean refreshCustomLayers(List<AbstractMFCustomBookmarkLayer> layers, IMFElement elem,
      MFElementChangedEvent event) {
    return false;
  }

  @Override
  public void updateConstraint(Rectangle rect, GraphicalEditPart graphicalNodeEditPart,
      GraphicalEditPart parentGraphicalEditPart) {
    // Outline strategies do not support constraint updates; this always throws
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public void dispose() {
  }
}
