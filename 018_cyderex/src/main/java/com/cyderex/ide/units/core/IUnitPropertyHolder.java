package com.cyderex.ide.units.core;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * The base read only interface of all the other read only interfaces that could
 * hold some unit properties.
 * 
 * @model
 */
public interface IUnitPropertyHolder extends IUnitModelElement {

    /**
     * Unit types, sub-unit types and service data provider types all extend this interface and
     * share these accessors.
     */
    String getLabel();

    Image getIcon();

    List<IUnitProperty> getProperties();

    /**
     * Overload of getProperties() restricted to one unitPropertyType.
     */
    List<IUnitProperty> getProperties(IUnitProperty.Type unitPropertyType);

    /**
     * @model operation
     */
    List<ISubUnitType> getSubUnitTypes();

    /**
     * @model operation
     */
    ISubUnitType getSubUnitType(String typeName);
}
