package com.cyderex.ide.model;

/**
 * The generic module: common part of several web project model elements.
 */
public interface IGenericModule extends IWebMLElement {
}
