package com.cyderex.ide.model;

/**
 * The validation rule: created by the factory filter of its parent element.
 */
public interface IVRule extends IAbstractVRuleElement {
}
