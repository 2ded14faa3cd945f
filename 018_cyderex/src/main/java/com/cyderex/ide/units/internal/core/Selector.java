/*
 * Selector sub-unit type whose XML definition is expanded before parsing. The static expand step
 * rewrites the given element in place: it forces single cardinality and default attributes, and
 * prepends generated property and condition definitions. SubUnitType then reads these generated
 * children like hand-written ones. The helper methods append the shared predicate,
 * boolean-operator and required flags to each generated condition. After super returns, the
 * constructor reads the entity expression and the automatic flag from the same, now expanded,
 * element.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class Selector extends SubUnitType implements ISelector {
	private String entityIdExpr;
	private boolean automatic;

	public Selector(Element elem, IUnitType unitType, IUnitModel unitModel,
			IUnitModelElement parent) {
		super(expand(elem), unitType, unitModel, parent);
		// valueOf yields an empty string, not null, when the attribute is absent.
		this.entityIdExpr = elem.valueOf("@entityIdExpr");
		// expand has already defaulted automatic to false, so this is true only when the
		// definition holds exactly true.
		this.automatic = elem.valueOf("@automatic").equals("true");
	}

	/*
	 * Adds the standard selector properties and condition definitions in
	 * front of the element's existing children.
	 */
	private static Element expand(Element elem) {
		// addAttribute replaces an existing value, so maxCard and ignoreI18N are forced whatever
		// the definition says.
		elem.addAttribute("maxCard", "1");
		elem.addAttribute("ignoreI18N", "true");
		// Keeps a non-empty automatic value and writes false when the attribute is absent or
		// empty.
		elem.addAttribute(
				"automatic",
				StringUtils.defaultIfEmpty(elem.attributeValue("automatic", ""),
						"false"));

		List<Element> newElems = new ArrayList<Element>();
		// The defaultPolicy property is generated only when the definition sets defaultPolicy to
		// exactly true; its default, fill, ignores optional conditions that lack input.
		if (elem.valueOf("@defaultPolicy").equals("true")) {
			Element enumProp = DocumentHelper.createElement("EnumProperty")
					.addAttribute("attributeName", "defaultPolicy")
					.addAttribute("defaultValue", "fill");
			enumProp.addElement("EnumItem").addAttribute("value", "fill");
			enumProp
					.addElement("EnumItem")
					.addAttribute("value", "empty")
					.addAttribute("label", "Empty (only with Not Required)");
			enumProp
					.addElement("EnumItem")
					.addAttribute("value", "emptyAlwaysApplied")
					.addAttribute("label",
							"Empty (also with Required)");
			enumProp
					.addElement("Description")
					.setText(
							"This property controls the unit's behaviour in case no input parameter is available "
									+ "for all the not required conditions of the unit. If the value is set to <b>Fill</b> the content of the "
									+ "unit is filled up in the normal way, i.e. by ignoring the not required selector conditions lacking their"
									+ " input parameter. If the value is set to <b>Empty (only with Not Required)</b> the content of the "
									+ "unit is left empty if the abovementioned pre-condition is satisfied (allowed only if all the selector's "
									+ "conditions are not required). If the value is set to <b>Empty (also with Required)</b> the content of "
									+ "the unit is left empty if the abovementioned pre-condition is satisfied (allowed also if there is one or"
									+ " more required conditions).");
			newElems.add(enumProp);
		}

		// Selector-level operator joining the conditions, defaulting to and.
		Element booleanOpProp = DocumentHelper.createElement("EnumProperty")
				.addAttribute("attributeName", "booleanOperator")
				.addAttribute("defaultValue", "and");
		booleanOpProp.addElement("EnumItem").addAttribute("value", "and");
		booleanOpProp.addElement("EnumItem").addAttribute("value", "or");
		// This script disables the operator as soon as the selector's expression attribute, the
		// one the SelectionExpressionProperty below edits, is non-empty.
		booleanOpProp.addElement("IsEnabled").setText(
				"return element.valueOf(\"@expression\") == \"\"");
		booleanOpProp
				.addElement("Description")
				.setText(
						"If the selector needs more than one condition, this property defines whether the different conditions "
								+ "are considered either in conjunction (AND logical operator) or in disjunction (OR logical operator).");
		newElems.add(booleanOpProp);

		// The generated condition elements are named like the KeyCondition, AttributesCondition
		// and RelationshipRoleCondition classes, and each carries its own id and name prefixes.
		Element keyCond = DocumentHelper
				.createElement("KeyCondition")
				.addAttribute("elementName", "KeyCondition")
				.addAttribute("idPrefix", "kcond")
				.addAttribute("namePrefix", "KeyCondition")
				.addAttribute("ignoreI18N", "true");
		// Key and role conditions share the IN predicate list with default in; passing null means
		// they get no ignoreCase property.
		addConditionPredicate(keyCond, IN_PREDICATE_VALUES, IN_PREDICATE_LABELS, "in", null);
		addConditionType(keyCond);
		newElems.add(keyCond);

		Element attsCond = DocumentHelper
				.createElement("AttributesCondition")
				.addAttribute("elementName", "AttributesCondition")
				.addAttribute("idPrefix", "acond")
				.addAttribute("namePrefix", "AttCondition")
				.addAttribute("ignoreI18N", "true");
		// The attribute chooser is scoped to the selector's entityIdExpr as it reads at expansion
		// time; an absent attribute is copied as an empty string.
		attsCond.addElement("AttributesProperty")
				.addAttribute("attributeName", "attributes")
				.addAttribute("entityIdExpr",
						elem.valueOf("@entityIdExpr"))
				.addAttribute("includeDerived", "true")
				.addAttribute("enabledImportExtraAttributes", "true")
				.addElement("Description")
				.setText(
						"It contains the list of attributes of the condition. If more than one attribute is chosen, the condition is"
								+ " treated a set of as conditions connected by the OR logical operator, each one referring to a distinct attribute.");
		// Only attribute conditions pass case-aware predicates, so only they gain the ignoreCase
		// flag.
		addConditionPredicate(attsCond, ATTR_PREDICATE_VALUES, ATTR_PREDICATE_LABELS, "eq", CASE_AWARE_PREDICATES);
		// Condition-level operator for several attributes, defaulting to or, unlike the
		// selector-level one, which defaults to and.
		addBooleanOperator(attsCond, "or");
		attsCond.addElement("StringProperty")
				.addAttribute("attributeName", "value").addElement("Description")
				.setText("The condition's constant value");
		addConditionType(attsCond);
		newElems.add(attsCond);
		
		Element roleCond = DocumentHelper
			.createElement("RelationshipRoleCondition")
			.addAttribute("elementName", "RelationshipRoleCondition")
			.addAttribute("idPrefix", "rcond")
			.addAttribute("namePrefix", "RoleCondition")
			.addAttribute("ignoreI18N", "true");
		// The role chain is targeted at the selector's entity in the same way as the attribute
		// chooser.
		roleCond.addElement("RelationshipRoleChainProperty")
			.addAttribute("attributeName", "role")
			.addAttribute("targetEntityIdExpr",
					elem.valueOf("@entityIdExpr"))
			.addAttribute("includeDerived", "true")
			.addElement("Description")
			.setText(
					"It contains the relationship role chain of the condition starting from the farthest role. ");
		addConditionPredicate(roleCond, IN_PREDICATE_VALUES, IN_PREDICATE_LABELS, "in", null);
		addConditionType(roleCond);
		newElems.add(roleCond);

		Element selectionExpressionProperty = DocumentHelper
				.createElement("SelectionExpressionProperty").addAttribute(
						"attributeName", "expression");
		selectionExpressionProperty.addElement("Description").setText(
				"The complex expression based on the conditions of the selector.");
		// Expression property is the last generated child, so the final prepended order is
		// defaultPolicy (if any), booleanOperator, key, attribute and role conditions, then
		// expression.
		newElems.add(selectionExpressionProperty);
		

		// dom4j's elements() list is backed by the element, so inserting at index 0 both attaches
		// the new nodes to elem and keeps the original children after them.
		List childElems = elem.elements();
		childElems.addAll(0, newElems);

		return elem;
	}
	
	/**
	 * Appends an and/or enum named booleanOperator, with the given default, to a condition.
	 */
	private static void addBooleanOperator(Element cond, String defaultValue) {
		Element typeProp = cond.addElement("EnumProperty")
				.addAttribute("attributeName", "booleanOperator")
				.addAttribute("defaultValue", defaultValue);
		typeProp.addElement("EnumItem").addAttribute("value", "and");
		typeProp.addElement("EnumItem").addAttribute("value", "or");
		typeProp.addElement("Description").setText(
				"The boolean operator used to concatenate the "
						+ "conditions produced by applying the condition on multiple values");
	}

	/**
	 * Appends the implied flag, presented to the user as Required.
	 */
	private static void addConditionType(Element cond) {
		Element typeProp = cond.addElement("EnumProperty")
				.addAttribute("attributeName", "implied")
				.addAttribute("defaultValue", "false")
				.addAttribute("label", "Required");
		// Labels are inverted because the stored attribute is implied while the label reads
		// Required: value false shows as True.
		typeProp.addElement("EnumItem").addAttribute("value", "false").addAttribute("label", "True");
		typeProp.addElement("EnumItem").addAttribute("value", "true").addAttribute("label", "False");
		// ../@expression refers to the parent selector, so Required stays editable only while the
		// selector has no custom expression.
		typeProp.addElement("IsEnabled").setText(
				"return element.valueOf(\"../@expression\") == \"\"");
		typeProp.addElement("Description").setText(
				"Indicates if the condition is required or implied");
	}

	/**
	 * Appends a predicate enum built from parallel value and label arrays, and adds an ignoreCase
	 * boolean when case-aware values are given.
	 */
	private static void addConditionPredicate(Element cond, String[] values, String[] labels,
			String defaultValue, String[] caseAwareValues) {
		Element typeProp = cond.addElement("EnumProperty")
				.addAttribute("attributeName", "predicate")
				.addAttribute("defaultValue", defaultValue);
		// labels must be at least as long as values, or indexing throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i++) {
			typeProp.addElement("EnumItem").addAttribute("value", values[i]).addAttribute("label", labels[i]);
		}
		typeProp.addElement("Description").setText(
				"The predicate used in the condition");
		
		if (caseAwareValues != null) {
			Element ignoreCaseProp = cond.addElement("BooleanProperty")
					.addAttribute("attributeName", "ignoreCase");
			ignoreCaseProp
					.addElement("Description")
					.setText(
							"If checked, the predicate evaluation is performed ignoring case sensitivity");
			// Builds a script literal: for case-aware values x and y it reads return
			// ["x","y"].contains(element["predicate"]), so ignoreCase is enabled only for those
			// predicates.
			ignoreCaseProp
					.addElement("IsEnabled")
					.setText(
							"return [\"" + StringUtils.join(caseAwareValues, "\",\"") + "\"]"
									+".contains(element[\"predicate\"])");
		}
	}

	@Override
	public Image getIcon() {
		return UnitsImages.get(UnitsImages.Key.SELECTOR);
	}

	@Override
	public ImageDescriptor getIconDescriptor() {
		return UnitsImages.getDescriptor(UnitsImages.Key.SELECTOR);
	}

	public String getEntityIdExpr() {
		// Empty string when the definition had no entityIdExpr attribute.
		return entityIdExpr;
	}
	
	public boolean isAutomatic() {
		return automatic;
	}
}
