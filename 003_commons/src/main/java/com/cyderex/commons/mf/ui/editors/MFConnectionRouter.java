/*
 * Connection router that can also route all its connections in one call.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.ConnectionRouter;

public interface MFConnectionRouter extends ConnectionRouter {
  
  public void routeAll();

}
