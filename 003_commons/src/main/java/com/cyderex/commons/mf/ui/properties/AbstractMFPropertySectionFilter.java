package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.gef.EditPart;

/**
 * Section filter working on {@link IMFElement} models, also taken from edit parts.
 */
public abstract class AbstractMFPropertySectionFilter extends AbstractPropertySectionFilter<IMFElement> {
  @Override
  protected final IMFElement extractModel(Object obj) {
    // Edit parts are unwrapped to their model, so diagram selections filter like model selections.
    // Anything else yields null.
    if (obj instanceof EditPart) {
      obj = ((EditPart) obj).getModel();
    }
    if (obj instanceof IMFElement) {
      return (IMFElement) obj;
    }
    return null;
  }
}
