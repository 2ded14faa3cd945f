package com.cyderex.ide.units.core;

/**
 * The read only interface of the model element InputDescription.
 * 
 * @model
 */
public interface IInputDescription extends IUnitModelElement {

    /**
     * One entry of IUnitType.getInputDescriptions(), giving its name and description.
     */
    String getName();

    String getDescription();
}
