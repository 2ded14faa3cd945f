/*
 * Text-field item bound to the editable "name" attribute that disables itself unless exactly one
 * element is selected.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * The name property item.
 *
 */
public final class NamePropertyItem extends TextFieldPropertyItem {
  /**
   * @param externalEditorsCount
   */
  public NamePropertyItem(int externalEditorsCount) {
    super("name", "Name", false, externalEditorsCount);
  }

  /**
   * @see com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem#refresh(java.util.List,
   *      com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement,
   *      java.lang.Object)
   */
  @Override
  public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
    super.refresh(models, model, commonParent, data);
    // Model is null when several elements are selected, so the field is disabled after the
    // superclass has refreshed it.
    setEnabled(model != null);
  }
}
