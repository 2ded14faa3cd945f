package com.cyderex.ide.model;

/**
 * The sub validation rule: created by the factory filter of its parent element.
 */
public interface ISubVRule extends IAbstractVRuleElement, IVRuleSubElement {
}
