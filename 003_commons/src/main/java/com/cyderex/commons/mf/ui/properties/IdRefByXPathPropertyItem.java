package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * An abstract class that provides ability of handling refs in the Properties
 * view by using a Dialogue and jump to ref icon.
 * 
 */
public abstract class IdRefByXPathPropertyItem extends IdRefsPropertyItem {
  /**
   * Stays null until setXPath is called; while null or empty, no elements are offered.
   */
  private String xPath;

  /**
   * @param attrName
   * @param labelText
   * @param descriptionDialog
   * @param enableClearLink
   * @param externalEditorsCount
   */
  public IdRefByXPathPropertyItem(String attrName, String labelText, String descriptionDialog, boolean enableClearLink, int externalEditorsCount) {
    super(attrName, labelText, descriptionDialog, enableClearLink, externalEditorsCount);
  }

  /**
   * @param attrName
   * @param labelText
   * @param descriptionDialog
   * @param clearLinkIndex
   * @param externalEditorsCount
   */
  public IdRefByXPathPropertyItem(String attrName, String labelText, String descriptionDialog, int clearLinkIndex, int externalEditorsCount, String jumperBtnToolTip, Image jumperBtnImg, Image jumperBtnDisImg) {
    super(attrName, labelText, descriptionDialog, clearLinkIndex, externalEditorsCount, jumperBtnToolTip, jumperBtnImg, jumperBtnDisImg);
  }

  /**
   * @see com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem#getAvailableElements(com.cyderex.commons.mf.IMFElement,
   *      boolean)
   */
  @SuppressWarnings("unchecked")
  @Override
  protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
    // A null or empty XPath yields the shared immutable empty list, so callers must not add to the
    // result.
    if (xPath != null && !xPath.equals("")) {
      // Evaluated against the given element on every call, so the choices follow the current model
      // rather than a cached result.
      return elem.selectElements(xPath);
    }
    return Collections.EMPTY_LIST;
  };

  /**
   * @return the XPath used to select the available elements.
   */
  final public String getXPath() {
    return xPath;
  }

  /**
   * @param p the XPath used to select the available elements.
   */
  final public void setXPath(String p) {
    xPath = p;
  }
}
