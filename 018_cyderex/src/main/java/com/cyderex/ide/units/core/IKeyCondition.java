package com.cyderex.ide.units.core;

/**
 * The read only interface of the model element KeyCondition.
 * 
 * @model
 */
public interface IKeyCondition extends ISubUnitType {
}
