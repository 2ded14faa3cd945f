package com.cyderex.ide.core;

import java.util.List;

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
	 * The validation container all the models stand for, or <code>null</code> if they are not
	 * all rule elements of one container.
	 */
	public static IValidationContainer getCommonValidationContainer(List<IMFElement> models) {
		IValidationContainer common = null;
		for (IMFElement model : models) {
			if (!(model instanceof IAbstractVRuleElement)) {
				return null;
			}
			IValidationContainer container = getValidationContainer((IAbstractVRuleElement) model);
			if (container == null || (common != null && common != container)) {
				return null;
			}
			common = container;
		}
		return common;
	}

	/**
	 * The element names from the rule element down to the model, joined by "/" (e.g.
	 * "Rule/Selector"), or "" when the model is no rule element.
	 */
	public static String getSubVRulePath(IMFElement model) {
		StringBuilder path = new StringBuilder();
		for (IMFElement e = model; e instanceof IAbstractVRuleElement; e = e.getParentElement()) {
			path.insert(0, path.length() > 0 ? e.getQName().getName() + "/" : e.getQName().getName());
		}
		return path.toString();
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
