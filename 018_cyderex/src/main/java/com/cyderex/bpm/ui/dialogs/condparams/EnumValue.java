/*
 * Defines an immutable value/label pair that backs choice lists. The pairs come from booleans,
 * case values or free strings, and some are shared constants. Two instances are equal when both
 * fields match. LABEL_PROVIDER displays the label.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.model.ICaseValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.LabelProvider;

public final class EnumValue {

	private EnumValue(String value, String label) {
		this.value = value;
		this.label = label;
	}

	/**
	 * Used for a null case value. The static fields are initialised in textual order, so TRUE and
	 * FALSE exist before the static block builds the list.
	 */
	public static final EnumValue EMPTY = new EnumValue("", "");
	public static final EnumValue TRUE = createEnumBooleanValue(true);
	public static final EnumValue FALSE = createEnumBooleanValue(false);
	/**
	 * Holds exactly TRUE then FALSE and cannot be modified.
	 */
	public static final List<EnumValue> DEFAULT_BOOLEAN_VALUES;
	static {
		final List<EnumValue> temp = new ArrayList<EnumValue>();
		temp.add(TRUE);
		temp.add(FALSE);
		DEFAULT_BOOLEAN_VALUES = Collections.unmodifiableList(temp);
	}
	public final String value;
	public final String label;

	/**
	 * Throws for anything other than a String or Boolean. Only the string "true" or Boolean.TRUE
	 * gives true: "true" gives value "true" with label "True", while "TRUE" or "yes" give "false"
	 * with label "False".
	 */
	public static final EnumValue createEnumBooleanValue(final Object object) {
		if (!(object instanceof String) && !(object instanceof Boolean)) {
			throw new RuntimeException(new StringBuilder().append("Cannot create an ").append(EnumValue.class.getSimpleName()).toString());
		}
		final String value = Boolean.toString(
				"true".equals(object) || Boolean.TRUE.equals(object)
			);
		final String label = StringUtils.capitalize(value);
		return new EnumValue (value, label);
	}
	
	/**
	 * Maps case-value objects of the two supported kinds to a pair, maps null to EMPTY, and throws
	 * for anything else.
	 */
	public static final EnumValue createEnumCaseValue(final Object object) {
		if (object instanceof BOProperty.BOCaseValue) {
			BOProperty.BOCaseValue caseValue = (BOProperty.BOCaseValue) object;
 			// The value is the root UUID and the case UUID joined by a dot, and the label is the
 			// case value's text.
 			return new EnumValue(new StringBuilder().append(caseValue.getBORoot().getUUID()).append(".").append(caseValue.getUUID()).toString(), caseValue.getValue());
		} else if (object instanceof ICaseValue) {
			ICaseValue caseValue = (ICaseValue) object;
			// Reads the id and value attributes of the case value.
			return new EnumValue(caseValue.valueOf("@id"), caseValue.valueOf("@value"));
		} else if (object == null) {
			return EMPTY;
		}
			
		throw new RuntimeException(new StringBuilder().append("Cannot create an ").append(EnumValue.class.getSimpleName()).toString());
	}

	/**
	 * Uses the same string for value and label, so the user's text is also what is displayed.
	 */
	public static final EnumValue createEnumFreeValue(final String object) {
		return new EnumValue (object, object);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof EnumValue) {
			EnumValue other = (EnumValue) obj;
			// Compares both fields with null-safe equality, so two pairs with the same value but
			// different labels are not equal.
			if (ObjectUtils.equals(value, other.value) && ObjectUtils.equals(label, other.label)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Combines both fields, which keeps it consistent with equals.
		return ((ObjectUtils.hashCode(value)) ^ (ObjectUtils.hashCode(label)));
	}

	@Override
	public String toString() {
		return new StringBuilder().append("( ").append(value).append(", ").append(label).append(" )").toString();
	}

	/**
	 * Casts every element to EnumValue, so it only suits viewers whose input is a list of
	 * EnumValue.
	 */
	public static final LabelProvider LABEL_PROVIDER = new LabelProvider() {
		@Override
		public String getText(Object element) {
			return ((EnumValue) element).label;
		}
	};
}
