/*
 * An element that a rule or another sub-element can hold. It reports the name of the web model
 * elements it stands for, and lists references that reuse sub-elements declared elsewhere. MaxCard
 * is a key class only.
 */
package com.cyderex.ide.components.core.model.validation;

import java.util.List;

import com.cyderex.mf.core.IModelProperty;

/**
 * An element that a validation rule's elements may hold in the web model.
 */
public interface ISubElement extends IValidationContainer {

	/** The most elements of this kind one parent may hold ("1" or "N"). */
	final class MaxCard implements IModelProperty {
		private MaxCard() {
		}
	}

	String getElementName();

	List<ISubElementReference> getSubElementReferenceList();
}
