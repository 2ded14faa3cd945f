package com.cyderex.ide.units.core;

import java.util.List;

/**
 * The read only interface of the model element EnumProperty.
 * 
 * @model
 */
public interface IEnumProperty extends IUnitProperty {

    /**
     * Returns the list of this enum property items
     * 
     * @return a non-null list
     */
    List<IEnumItem> getItems();
}
