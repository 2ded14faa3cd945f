/*
 * Lays out diagram nodes with the given per-element-class node configurations and decides which
 * children are graphical comments through the shared WebML comment provider instance.
 */
package com.cyderex.ide.ui.editpolicies;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editpolicies.DefaultXYLayoutEditPolicy;
import com.cyderex.ide.core.WebMLCommentProvider;

import java.util.Map;

public class WebMLXYLayoutEditPolicy extends DefaultXYLayoutEditPolicy {


  public WebMLXYLayoutEditPolicy(Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs) {
    super(nodeConfigs);
  }

  protected boolean isGraphicalCommentElement(IMFElement child) {
    return WebMLCommentProvider.INSTANCE.isGraphicalCommentElement(child);
  }

}
