package com.cyderex.ide.model;

import java.util.List;

/**
 * The abstract vrule element: common part of several web project model elements.
 */
public interface IAbstractVRuleElement extends IWebMLElement {

	List<ISubVRule> getSubVRuleList();
}
