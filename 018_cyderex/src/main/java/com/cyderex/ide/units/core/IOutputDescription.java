package com.cyderex.ide.units.core;

/**
 * The read only interface of the model element OutputDescription.
 * 
 * @model
 */
public interface IOutputDescription extends IUnitModelElement {

    /**
     * One entry of IUnitType.getOutputDescriptions(), giving its name and description.
     */
    String getName();

    String getDescription();
}
