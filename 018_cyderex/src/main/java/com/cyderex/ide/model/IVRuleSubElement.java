package com.cyderex.ide.model;

/**
 * The validation rule sub element: common part of several web project model elements.
 */
public interface IVRuleSubElement extends IWebMLElement {
}
