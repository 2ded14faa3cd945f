package com.cyderex.mf.core;

/**
 * The document that holds a tree of model elements.
 */
public interface IModelDocument {
}
