package com.cyderex.ide.model;

/**
 * The unit sub element: common part of several web project model elements.
 */
public interface IUnitSubElement extends IWebMLElement {
}
