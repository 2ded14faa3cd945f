/*
 * Sets the web model's defaultLocale attribute to the id of the model locale that matches the
 * given LocaleInfo, or clears it when the LocaleInfo is null. Each change is reported to the
 * operation manager before the attribute is written.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFOperation;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IWebModel;

public class SetDefaultLocaleOperation extends AbstractMFOperation {

  private IWebModel webModel;
  private LocaleInfo localeInfo;

  public SetDefaultLocaleOperation(IWebModel webModel, LocaleInfo localeInfo) {
    super("webml");
    this.webModel = webModel;
    this.localeInfo = localeInfo;
  }

  public Object execute() {
    if (localeInfo != null) {
      for (ILocale iLocale : webModel.getLocaleList()) {
        // Every matching locale is applied in list order, so with several matches the last one
        // wins; with no match the attribute stays unchanged.
        if (localeInfo.compareToLocale(iLocale)) {
          MFRegistry.getOperationManager(getModelId()).aboutToChangeAttribute(webModel, "defaultLocale", webModel.getRootElement());
          ((MFElement) webModel).setAttribute("defaultLocale", iLocale.valueOf("@id"));          
        }
      }
    } else {
      MFRegistry.getOperationManager(getModelId()).aboutToChangeAttribute(webModel, "defaultLocale", webModel.getRootElement());
      ((MFElement) webModel).setAttribute("defaultLocale", null);      
    }
    return null;
  }
}
