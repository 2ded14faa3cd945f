/*
 * Sets the web model's defaultLocale attribute back to the value it held when this operation was
 * built, and reports the change to the operation manager before writing it.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFOperation;
import com.cyderex.ide.model.IWebModel;

import org.apache.commons.lang.StringUtils;

public class RestoreDefaultLocaleOperation extends AbstractMFOperation {

  private IWebModel webModel;
  private String localeId;

  public RestoreDefaultLocaleOperation(IWebModel webModel) {
    super("webml");
    this.webModel = webModel;
    // An empty or missing value is stored as null, so execute then clears the attribute.
    localeId = StringUtils.defaultIfEmpty(webModel.valueOf("@defaultLocale"), null);
  }

  public Object execute() {
    MFRegistry.getOperationManager(getModelId()).aboutToChangeAttribute(webModel, "defaultLocale", webModel.getRootElement());
    ((MFElement) webModel).setAttribute("defaultLocale", localeId);
    return null;
  }
}
