package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * A properties component validator.
 * 
 */
public interface IPropertyValidator {
  /**
   * 
   * @param models
   * @param model
   * @param commonValue
   * @return
   */
  public String validate(List<IMFElement> models, IMFElement model, Object commonValue);
}
