/*
 * Points to a sub-element declared elsewhere in the same rule; getReferencedSubElement resolves
 * it.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelElement;

/**
 * A sub-element that holds a sub-element declared elsewhere in the rule.
 */
public interface ISubElementReference extends IModelElement {

	ISubElement getReferencedSubElement();
}
