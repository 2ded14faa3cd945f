/*
 * Resolves rule elements of the web model to validation model elements. getValidationContainer
 * recurses up through ISubVRule parents to the IVRule, looks that rule up by name in the
 * components projects referenced by the element's root, and then descends one getSubElement call
 * per sub-rule, using each sub-rule's name. getCommonValidationContainer and getSubVRulePath
 * follow the same parent chain. The other methods list the rules a project uses, choose search
 * criteria from the element's unit type as given by UnitHelper, and look up a property's separator
 * characters from the unit property type of the same element name.
 */
package com.cyderex.ide.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationSearchCriteria;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IWebProject;

import org.eclipse.core.resources.IProject;

/**
 * Finds the validation-rule model element that a rule element of the web model stands for. A rule
 * element (<code>IVRule</code>) is named after its validation rule; each sub-rule element
 * (<code>ISubVRule</code>) is named after a sub element (selector, condition, ...) of the
 * container its parent stands for.
 */
public final class VRuleHelper {

	/**
	 * Only static methods are offered, so no instance is ever made.
	 */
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
			// The parent is resolved first. The chain ends at an IVRule, or gives null as soon as
			// a parent is neither kind of rule element.
			IValidationContainer parentContainer = getValidationContainer((IAbstractVRuleElement) parent);
			// The local element name, without its prefix, picks the sub element.
			return parentContainer != null ? parentContainer.getSubElement(element.getQName().getName()) : null;
		}
		if (element instanceof IVRule) {
			return getValidationRule(element.getQName().getName(), element);
		}
		return null;
	}

	/**
	 * The validation container all the models stand for, or <code>null</code> if they are not
	 * all rule elements of one container.
	 */
	public static IValidationContainer getCommonValidationContainer(List<IMFElement> models) {
		// An empty list gives null. Containers are compared by identity, and the first element
		// without a container ends the search with null.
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
		// The loop stops at the first ancestor that is no rule element. A "/" is placed after an
		// outer name only when inner names are already present, so Selector under Rule gives
		// "Selector", then "Rule/Selector".
		for (IMFElement e = model; e instanceof IAbstractVRuleElement; e = e.getParentElement()) {
			path.insert(0, path.length() > 0 ? e.getQName().getName() + "/" : e.getQName().getName());
		}
		return path.toString();
	}

	/**
	 * The rules the project's model has elements of, among the rules available to it.
	 */
	public static List<IValidationRule> getReferencedValidationRules(IWebProject project) {
		List<IValidationRule> rules = new ArrayList<IValidationRule>();
		// Only the components projects among the referenced projects are searched. Rules keep the
		// order of their projects and of each project's list.
		for (IComponentsProject componentsProject : ComponentsCore.getDefault().filterProjects(getReferencedProjects(project))) {
			for (IValidationRule rule : componentsProject.getValidationRules()) {
				// A rule counts when at least one element bearing its name exists in the project.
				if (!project.getElementsByQName(rule.getName()).isEmpty()) {
					rules.add(rule);
				}
			}
		}
		return rules;
	}

	/**
	 * The rules that fit the element: a unit's rules of its unit type for a (form based) unit, a
	 * single field's rules for a sub-unit.
	 */
	public static ValidationSearchCriteria buildValidationSearchCriteria(IMFElement model) {
		// Service data providers and other elements fall through to UNIT criteria with no unit
		// type name.
		IUnitPropertyHolder holder = UnitHelper.getUnitPropertyHolder(model);
		if (holder instanceof ISubUnitType) {
			return new ValidationSearchCriteria(IValidationRule.Type.Value.SINGLE_FIELD, null);
		}
		return new ValidationSearchCriteria(IValidationRule.Type.Value.UNIT,
				holder instanceof IUnitType ? ((IUnitType) holder).getName() : null);
	}

	/**
	 * The characters that separate the ids a property's attribute holds, as for the unit property
	 * of the same kind (tag); "" for a property that holds no ids.
	 */
	public static String getSeparatorChars(IValidationProperty property) {
		// name() gives the property's element name, which is the key into TYPES_BY_ELEMENT_NAMES;
		// an unmapped name yields "".
		IUnitProperty.Type type = IUnitProperty.TYPES_BY_ELEMENT_NAMES.get(property.valueOf("name()"));
		return type != null ? type.separatorChars : "";
	}

	/**
	 * The validation rule of the given name among those available to the element's project, or
	 * <code>null</code>.
	 */
	private static IValidationContainer getValidationRule(String name, IMFElement element) {
		return ComponentsCore.getDefault().getValidationRule(name, getReferencedProjects(element));
	}

	private static List<IProject> getReferencedProjects(IMFElement element) {
		// A null element, or a plugin that is not available, gives null, which is passed on to the
		// rule lookup.
		IProject[] referencedProjects = element != null && MFPlugin.getDefault() != null
				? MFPlugin.getDefault().getReferencedProjects(element.getRootElement()) : null;
		// Arrays.asList wraps the array in a fixed-size list view.
		return referencedProjects != null ? Arrays.asList(referencedProjects) : null;
	}
}
