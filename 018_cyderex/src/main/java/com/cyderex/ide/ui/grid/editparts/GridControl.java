/*
 * Immutable value describing one add/remove control strip beside the grid: its direction type, the
 * grid cell it acts on, and whether it is a ghost that must show no buttons.
 */
package com.cyderex.ide.ui.grid.editparts;

import com.cyderex.ide.core.grid.GridCell;

public class GridControl {
  
  public static enum Type {
    DOWN,
    DOWN_LAST,
    LEFT,
    LEFT_LAST,
    NONE,
    RIGHT,
    RIGHT_LAST,
    UP,
    UP_LAST;
    
    /**
     * UP and DOWN variants are column controls; LEFT, RIGHT and NONE all count as row controls.
     */
    public boolean isColumnControl() {
      return this.equals(UP) || 
        this.equals(UP_LAST) || 
        this.equals(DOWN) || 
        this.equals(DOWN_LAST);
    }
    
    /**
     * Relies on the constant name suffix, so any new "last" constant must end in "_LAST".
     */
    public boolean isLastControl() {
      return name().endsWith("_LAST");
    }
  }
  
  public final Type type;
  public final GridCell cell;
  public final boolean ghostFlag;
  
  public GridControl(Type type, GridCell cell, boolean ghostFlag) {
    this.type = type;
    this.cell = cell;
    this.ghostFlag = ghostFlag;
  }
}
