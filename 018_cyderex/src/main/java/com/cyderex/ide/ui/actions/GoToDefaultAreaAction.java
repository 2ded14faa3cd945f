/*
 * Finds the area named by a model element's defaultArea attribute so that the inherited
 * go-to-default action can open it.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IWebMLElement;

import org.eclipse.ui.IWorkbenchPart;

/**
 * This Action is used to see the default area's editor
 *
 */
public class GoToDefaultAreaAction extends AbstractGoToDefaultElementAction {

  /**
   * Main constructor
   * @param part
   */
  public GoToDefaultAreaAction(IWorkbenchPart part) {
    super(part);
  }

  /* (non-Javadoc)
   * @see com.cyderex.ide.ui.actions.AbstractGoToDefaultElementAction#getDefaultElement(com.cyderex.commons.mf.IMFElement)
   */
  @Override
  protected final IWebMLElement getDefaultElement(IMFElement model) {
    // Elements without a root are skipped, and if the id lookup finds nothing, or finds an element
    // that is not an area, the method returns null.
    if(model != null && model.getRootElement() != null) {
      String idRef = model.valueOf("@defaultArea");
      IMFElement refElem = model.getElementById(idRef);
      if(refElem instanceof IArea) return (IWebMLElement)refElem;
    }
    return null;
  }
}
