/*
 * Gives every element type that extends it a list of its ISubVRule elements.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The validation rule element: common part of several web project model elements.
 */
public interface IAbstractVRuleElement extends IWebMLElement {

	List<ISubVRule> getSubVRuleList();
}
