/*
 * Holds one localized message for a bundle key in one locale, along with its default message, a
 * bitmask of the categories the key belongs to, and the unit types and validation rules it was
 * defined for. Categories are set with addType and removeType and tested with hasType or
 * isUndefined. createCopy clones an entry into another locale.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.units.core.IUnitType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BundleEntryInfo {

	/**
	 * Zero sets no bit, so it marks an entry with no category; test for it with isUndefined, not
	 * hasType.
	 */
	public static final int PROJECT = 0;

	public static final int GLOBAL = 1 << 0;

	public static final int UNIT = 1 << 1;

	public static final int VALIDATION_RULE = 1 << 2;

	public static final int MODEL = 1 << 3;

	public static final int CUSTOM = 1 << 4;

	/**
	 * OR of the category constants; zero means undefined.
	 */
	private int types;

	private final String key;
	private String message;
	private String defaultMessage;
	private final Set<IUnitType> unitTypes;
	private final Set<IValidationRule> validationRules;
	private final LocaleInfo localeInfo;

	public BundleEntryInfo(String key, String message, String defaultMessage, LocaleInfo localeInfo) {
		this.key = key;
		this.message = message;
		this.defaultMessage = defaultMessage;
		this.unitTypes = new HashSet<IUnitType>();
		this.validationRules = new HashSet<IValidationRule>();
		this.localeInfo = localeInfo;
	}

	/**
	 * The copy gets its own sets, so later additions to it leave this entry unchanged, though the
	 * unit type and rule objects are shared.
	 */
	public BundleEntryInfo createCopy(LocaleInfo localeInfo) {
		BundleEntryInfo copy = new BundleEntryInfo(key, message, defaultMessage, localeInfo);
		copy.types = types;
		copy.unitTypes.addAll(unitTypes);
		copy.validationRules.addAll(validationRules);
		return copy;
	}

	public String getDefaultMessage() {
		return defaultMessage;
	}

	public void setDefaultMessage(String defaultMessage) {
		this.defaultMessage = defaultMessage;
	}

	public String getKey() {
		return key;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void addType(int type) {
		types = types | type;
	}
	
	public void removeType(int type) {
		// Clears only the bits in type; e.g. types 0b0110 minus UNIT (0b0010) leaves 0b0100.
		types = types & (~type);
	}
	
	/**
	 * A mask with several bits returns true if any one of them is set.
	 */
	public boolean hasType(int type) {
		if (type == PROJECT) {
			throw new IllegalArgumentException("Invalid type: use isUndefined() method instead");
		}
		if ((types & type) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public void addDefinedForUnitType(IUnitType unitType) {
		unitTypes.add(unitType);
	}
	
	public void addDefinedForValidationRule(IValidationRule validationRule) {
		validationRules.add(validationRule);
	}

	public boolean isDefinedForUnitType(IUnitType unitType) {
		return unitTypes.contains(unitType);
	}

	public boolean isDefinedForValidationRule(IValidationRule validationRule) {
		return validationRules.contains(validationRule);
	}

	/**
	 * Read-only view that still reflects later additions.
	 */
	public Set<IUnitType> getDefinedUnitTypes() {
		return Collections.unmodifiableSet(unitTypes);
	}

	public Set<IValidationRule> getDefinedValidationRules() {
		return Collections.unmodifiableSet(validationRules);
	}

	public boolean isUndefined() {
		if (types == 0) {
			return true;
		} else {
			return false;
		}
	}

	public LocaleInfo getLocaleInfo() {
		return localeInfo;
	}
	
}
