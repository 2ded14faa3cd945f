/*
 * Property item bound to MFPropertySection whose subclasses must refresh their control from the
 * selected models, the single model and their common parent.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public abstract class AbstractMFPropertyItem extends AbstractPropertyItem<MFPropertySection> {

  public AbstractMFPropertyItem(String labelText, int externalEditorsCount) {
    super(labelText, externalEditorsCount);
  }

  public abstract void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data);

}
