package com.cyderex.ide.model;

/**
 * The operation unit: created by the factory filter of its parent element.
 */
public interface IOperationUnit extends IUnit {
}
