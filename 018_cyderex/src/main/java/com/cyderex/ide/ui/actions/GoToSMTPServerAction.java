package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Navigate to a SMTPServer
 *
 */
public class GoToSMTPServerAction extends GoToElementByIdRefAction {

  /**
   * Main constructor
   * @param part
   * @param element
   * @param attrName
   */
  public GoToSMTPServerAction(IWorkbenchPart part, IMFElement element,
      String attrName) {
    // The caller supplies the name of the attribute that holds the server id. It must not be
    // blank.
    super(part, element, attrName);
  }

}
