/*
 * Resolves a model element's defaultPage attribute to an element by id, and hands it to the
 * inherited go-to-default action only when that element is a unit.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;

import org.eclipse.ui.IWorkbenchPart;

/**
 * This Action is used to see the default operation's editor
 *
 */
public class GoToDefaultOperationAction extends
    AbstractGoToDefaultElementAction {

  /**
   * Main constructor
   * @param part
   */
  public GoToDefaultOperationAction(IWorkbenchPart part) {
    super(part);
  }

  /* (non-Javadoc)
   * @see com.cyderex.ide.ui.actions.AbstractGoToDefaultElementAction#getDefaultElement(com.cyderex.commons.mf.IMFElement)
   */
  @Override
  protected final IWebMLElement getDefaultElement(IMFElement model) {
    if(model != null && model.getRootElement() != null) {
      String idRef = model.valueOf("@defaultPage");
      IMFElement refElem = model.getElementById(idRef);
      // A target that is missing or is not a unit gives null, as does a null model or one without
      // a root element.
      if(refElem instanceof IUnit) return (IWebMLElement)refElem;
    }
    return null;
  }
}
