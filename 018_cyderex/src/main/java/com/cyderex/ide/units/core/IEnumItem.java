package com.cyderex.ide.units.core;

/**
 * The read only interface of the model element Item.
 * 
 * @model
 */
public interface IEnumItem extends IUnitModelElement {

    /**
     * Returns the value string of this enum item
     * 
     * @return a non-null string
     */
    String getValue();

    /**
     * Returns the label string of this enum item
     * 
     * @return a non-null string
     */
    String getLabel();
}
