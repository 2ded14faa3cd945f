/*
 * Plug-in contract that supplies a localization root node for a model root element.
 */
package com.cyderex.commons.mf.ui.i18n;

import com.cyderex.commons.mf.IMFRootElement;

public interface ILocalizableElementsProvider {
    public I18NRootNodeInfo getRootNode(IMFRootElement rootElem);
}
