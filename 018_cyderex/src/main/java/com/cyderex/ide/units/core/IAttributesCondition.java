package com.cyderex.ide.units.core;

/**
 * The read only interface of the model element AttributesCondition.
 * 
 * @model
 */
public interface IAttributesCondition extends ISubUnitType {
}
