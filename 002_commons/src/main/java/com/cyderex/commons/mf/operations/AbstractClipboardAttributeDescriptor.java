/*
 * Describes an attribute that clipboard copying handles. It holds the attribute name, label,
 * optional default value, id-ref flag, model-doc type and property group, and exposes them through
 * final getters. toString builds a summary from these fields on first call and caches it.
 */
package com.cyderex.commons.mf.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

public abstract class AbstractClipboardAttributeDescriptor implements
		IClipboardAttributeDescriptor {

	private String attributeName, label, defaultValue;
	private boolean isIdRefsType;
	private final ModelDocAttributeType docAttributeType;
	private final IPropertyGroup propertyGroup;

	/**
	 * Only docAttributeType and propertyGroup are checked and throw NullPointerException when
	 * null; name, label and default may be null.
	 */
	protected AbstractClipboardAttributeDescriptor(String attributeName, boolean isIdRefsType,
			String label, String defaultValue, ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
		this.attributeName = attributeName;
		this.isIdRefsType = isIdRefsType;
		this.label = label;
		this.defaultValue = defaultValue;
		this.docAttributeType = Preconditions.checkNotNull(docAttributeType);
		this.propertyGroup = Preconditions.checkNotNull(propertyGroup);
	}

	/**
	 * Defaults to false; subclasses may override it because it is not final.
	 */
	public boolean canUsedByExtraSearch() {
		return false;
	}

	public final IPropertyGroup getPropertyGroup() {
		return propertyGroup;
	}

	public final String getAttributeName() {
		return attributeName;
	}

	public final boolean isIdRefsType() {
		return isIdRefsType;
	}

	public final String getLabel() {
		return label;
	}

	public final String getDefaultValue() {
		return defaultValue;
	}

	public final ModelDocAttributeType getDocAttributeType() {
		return docAttributeType;
	}

	/**
	 * Returns the runtime subclass, e.g. ClipboardBooleanAttributeDescriptor.class for a boolean
	 * descriptor.
	 */
	public final Class<? extends IClipboardAttributeDescriptor> getAttributeDescriptorType() {
		return getClass();
	}

	private String asString;

	private String computeAsString() {
		return getClass().getSimpleName() + " '" + label + "'" + " @" + attributeName
			   + (Strings.isNullOrEmpty(defaultValue) ? "" : (" [" + defaultValue + "]"))
			   + (isIdRefsType ? " (idRef)" : "") + " " + docAttributeType.name();
	}

	/**
	 * The cached text stays valid because no method here changes the fields it reads after
	 * construction.
	 */
	@Override
	public final String toString() {
		if (asString == null) {
			asString = computeAsString();
		}
		if (asString == null) {
			asString = super.toString();
		}
		return asString;
	}
}
