package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The id property item.
 *
 */
public class IdPropertyItem extends TextFieldPropertyItem {
  /**
   * @param externalEditorsCount
   */
  public IdPropertyItem(int externalEditorsCount) {
    super("id", "Id", true, externalEditorsCount);
  }

  /**
   * @see com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem#refresh(java.util.List,
   *      com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement,
   *      java.lang.Object)
   */
  @Override
  public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
    String txt;
    if (model == null) {
      setText("");
      setEnabled(false);
    } else {
      // When the final id differs from the @id value, both are shown; for example, final "b" and
      // full "a" give "b  [a]".
      String fullId = model.valueOf("@id");
      // A null final id becomes "", so the equals check below never receives null and a missing
      // final id always takes the combined branch.
      String finalId = StringUtils.defaultString(model != null ? model.getFinalId() : null);
      if (fullId.equals(finalId)) {
        txt = fullId;
      } else {
        txt = new StringBuilder(String.valueOf(finalId)).append("  [").append(fullId).append("]").toString();
      }
      setText(txt);
      setEnabled(true);
    }
  }

  /**
   * @see com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem#setReadOnly(boolean)
   */
  @Override
  final public void setReadOnly(boolean readOnly) {
    // The id item is created read-only and that state cannot change: the sections' calls (made for
    // every item when a project is read-only) do nothing, and being final it cannot be overridden.
  }
}
