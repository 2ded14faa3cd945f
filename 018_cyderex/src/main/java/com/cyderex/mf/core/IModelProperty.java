package com.cyderex.mf.core;

/**
 * A property of a model element, named by a class: IModelElement.getStringValue(SomeType.Name.class).
 */
public interface IModelProperty {
}
