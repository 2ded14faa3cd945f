package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Represents a generic property item displayed in the properties view.
 * 
 */
public interface IPropertyItem {
  /**
   * @param enable
   */
  public void setEnabled(boolean enable);
  
  
  /**
   * @param editable
   */
  public void setEditable(boolean editable);
  
  /**
   * @param toolTip
   */
  public void setLabelToolTip(String toolTip);
  
  /**
   * @param toolTip
   */
  @Deprecated
  public void setControlToolTip(String toolTip);

  
  /**
   * 
   * @return the qualified name of the property associated to this item.
   */
  public String getPropertyId();
  
  /**
   * 
   * @return the value of this item.
   */
  public Object getValue();

  /**
   * Shows the selected models: model is null when several are selected.
   */
  public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data);
}
