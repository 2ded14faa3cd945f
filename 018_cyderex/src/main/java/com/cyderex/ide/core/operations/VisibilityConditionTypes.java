/*
 * Derives, for each kind of layout condition, the attribute and child element names that hold it,
 * built from a kind id and a state. These names are used to test whether an element carries any
 * condition or is itself a conditional element. The enum constants are the only source of these
 * names here, so a new kind needs a new constant.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IConditionalAttributeVisibility;
import com.cyderex.ide.model.IConditionalCellVisibility;
import com.cyderex.ide.model.IConditionalFieldDisable;
import com.cyderex.ide.model.IConditionalFieldVisibility;
import com.cyderex.ide.model.IConditionalGridVisibility;
import com.cyderex.ide.model.IConditionalLinkDisable;
import com.cyderex.ide.model.IConditionalLinkVisibility;
import com.cyderex.ide.model.IConditionalUnitVisibility;
import com.cyderex.ide.model.IWebMLElement;

import org.apache.commons.lang.StringUtils;

/**
 * The visibility and disable conditions of layout elements. Each kind is kept in an attribute of
 * the element ("layout:cellVisibilityCondition" names a condition expression,
 * "layout:cellVisibilityConditionVariable" a boolean variable) and in conditional child elements
 * ("layout:ConditionalCellVisibility", each with a condition and a script that tells when it
 * applies); the generator reads them the same way (LayoutUtils.getConditionId).
 */
public final class VisibilityConditionTypes {

	/**
	 * Constants may share an id, as FIELD and FIELD_DISABLE do; only the id and state together
	 * tell them apart.
	 */
	public enum Type {
		GRID("grid", "Visibility", IConditionalGridVisibility.class),
		CELL("cell", "Visibility", IConditionalCellVisibility.class),
		UNIT("unit", "Visibility", IConditionalUnitVisibility.class),
		ATTRIBUTE("attribute", "Visibility", IConditionalAttributeVisibility.class),
		FIELD("field", "Visibility", IConditionalFieldVisibility.class),
		FIELD_DISABLE("field", "Disable", IConditionalFieldDisable.class),
		LINK("link", "Visibility", IConditionalLinkVisibility.class),
		LINK_DISABLE("link", "Disable", IConditionalLinkDisable.class);

		/** The kind of layout element: grid, cell, unit, attribute, field or link. */
		public final String id;

		/** "Visibility" or "Disable". */
		public final String state;

		/** The attribute that holds the condition, e.g. "layout:cellVisibilityCondition". */
		public final String attrName;

		/** The conditional child elements, e.g. "layout:ConditionalCellVisibility". */
		public final String conditionalElementName;

		/** The model type of the conditional child elements. */
		public final Class<? extends IWebMLElement> publicType;

		/** E.g. "Cell Visibility". */
		public final String label;

		private Type(String id, String state, Class<? extends IWebMLElement> publicType) {
			this.id = id;
			this.state = state;
			this.publicType = publicType;
			// CELL gives "layout:cellVisibilityCondition" and FIELD_DISABLE gives
			// "layout:fieldDisableCondition"; the id stays lower case here.
			this.attrName = "layout:" + id + state + "Condition";
			// capitalize raises only the first letter: CELL gives
			// "layout:ConditionalCellVisibility" and LINK_DISABLE gives
			// "layout:ConditionalLinkDisable".
			this.conditionalElementName = "layout:Conditional" + StringUtils.capitalize(id) + state;
			// FIELD_DISABLE gives "Field Disable".
			this.label = StringUtils.capitalize(id) + " " + state;
		}

		/**
		 * Whether the element is a conditional visibility or disable element.
		 */
		public static boolean isConditionalVisibility(IMFElement elem) {
			// null is never conditional, and the disable types count as well as the visibility
			// ones.
			if (elem == null) {
				return false;
			}
			for (Type type : values()) {
				// isInstance matches subtypes too, so any element implementing one of the eight
				// interfaces qualifies.
				if (type.publicType.isInstance(elem)) {
					return true;
				}
			}
			return false;
		}
	}

	private VisibilityConditionTypes() {
	}

	/**
	 * Whether the element has a condition of some kind: a condition or condition variable
	 * attribute, or a conditional child element.
	 */
	public static boolean hasDefinedVisibilityConditions(IMFElement element) {
		if (element == null) {
			return false;
		}
		for (Type type : Type.values()) {
			// Three places are tried per kind: the condition attribute, the same name with
			// "Variable" appended (e.g. "layout:cellVisibilityConditionVariable"), and a child
			// with the conditional element name. Whitespace-only attribute values count as absent.
			if (!StringUtils.isBlank(element.valueOf("@" + type.attrName))
					|| !StringUtils.isBlank(element.valueOf("@" + type.attrName + "Variable"))
					|| element.selectSingleElement(type.conditionalElementName) != null) {
				// The first hit ends the search, so the order of the constants affects only how
				// soon it stops, not the result.
				return true;
			}
		}
		return false;
	}
}
