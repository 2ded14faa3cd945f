package com.cyderex.ide.units.core;

/**
 * The read only interface of the model element SubUnitTypeReference.
 * 
 * @model
 */
public interface ISubUnitTypeReference extends IUnitModelElement {

	String getElementName();

	/**
	 * The sub-unit type this reference points to.
	 */
	ISubUnitType getReferencedSubUnitType();

	int getFigureDisplayOrder();
}
