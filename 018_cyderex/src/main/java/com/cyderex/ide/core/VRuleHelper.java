package com.cyderex.ide.core;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;

/**
 * Finds the validation-rule model element that a rule element of the web model stands for. A rule
 * element (<code>IVRule</code>) is named after its validation rule; each sub-rule element
 * (<code>ISubVRule</code>) is named after a sub element (selector, condition, ...) of the
 * container its parent stands for.
 */
public final class VRuleHelper {

	private VRuleHelper() {
	}

	/**
	 * The validation container the element stands for, or <code>null</code> if none is known.
	 */
	public static IValidationContainer getValidationContainer(IAbstractVRuleElement element) {
		if (element instanceof ISubVRule) {
			IMFElement parent = element.getParentElement();
			if (!(parent instanceof IAbstractVRuleElement)) {
				return null;
			}
			IValidationContainer parentContainer = getValidationContainer((IAbstractVRuleElement) parent);
			return parentContainer != null ? parentContainer.getSubElement(element.getQName().getName()) : null;
		}
		if (element instanceof IVRule) {
			return getValidationRule(element.getQName().getName());
		}
		return null;
	}

	/**
	 * The validation rule of the given name. No reader of the components projects' validation
	 * rules (ValidationRule.xml) exists in this code base yet, so no rule is known and this gives
	 * <code>null</code>, which every caller takes as "no rule".
	 */
	private static IValidationContainer getValidationRule(String name) {
		return null;
	}
}
