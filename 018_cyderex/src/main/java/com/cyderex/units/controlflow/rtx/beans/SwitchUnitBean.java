/*
 * Adds one mutable string property to the basic operation unit bean, read and written through
 * getSwitch and setSwitch.
 */
package com.cyderex.units.controlflow.rtx.beans;

import com.cyderex.rtx.beans.BasicOperationUnitBean;

public class SwitchUnitBean
  extends BasicOperationUnitBean
{
  /**
   * The field stays null until setSwitch is called.
   */
  private String switchValue;
  
  public String getSwitch()
  {
    return this.switchValue;
  }
  
  public void setSwitch(String switchValue)
  {
    this.switchValue = switchValue;
  }
}
