/*
 * Graph-connection double-click handler that does no work and returns true for every connection
 * and request it receives.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.ConnectionEditPart;

public final class EmptyGraphConnectionDoubleClickHandler
    implements IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler {

  @Override
  public boolean handleDoubleClick(ConnectionEditPart connectionEditPart,
      IMFDoubleClickHandler.IGraphConnectionRequest request) {
    return true;
  }
}
