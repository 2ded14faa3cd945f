/*
 * Scores how closely two unit properties match, from 0 to 1, by building a key of type,
 * attributeName and elementName for each property and comparing the two keys.
 */
package com.cyderex.ide.units.core;

import java.util.Objects;
import java.util.Set;

public final class UnitPropertyEvaluator {
	private static final String UNKNOWN_TYPE = "UnknownProperty";
	private String attrName;
	private String elemName;
	private String type;
	private boolean isPrimitiveType;

	private UnitPropertyEvaluator(IUnitProperty prop,
			Set<String> primitiveTypes) {
		this.attrName = prop.get("attributeName");
		this.elemName = prop.get("elementName");
		this.type = prop.getType();
		this.isPrimitiveType = primitiveTypes != null
				&& primitiveTypes.contains(this.type);
	}

	@Override
	public String toString() {
		return type + "." + attrName + "." + elemName;
	}

	public static float evaluate(IUnitProperty first, IUnitProperty second,
			Set<String> primitiveTypes) {
		if (first == null || second == null) {
			return 0.0f;
		} else {
			UnitPropertyEvaluator firstKey = new UnitPropertyEvaluator(first,
					primitiveTypes);
			UnitPropertyEvaluator secondKey = new UnitPropertyEvaluator(second,
					primitiveTypes);
			// A type mismatch scores 0.1 before any name check, and matching types named
			// UnknownProperty score 0.4 without comparing names.
			if (!Objects.equals(firstKey.type, secondKey.type)) {
				return 0.1f;
			} else if (UNKNOWN_TYPE.equals(firstKey.type)) {
				return 0.4f;
			} else {
				// Once types match, the first property's attributeName and elementName must be
				// non-null, since equals is called on them.
				boolean sameName = firstKey.attrName.equals(secondKey.attrName)
						&& firstKey.elemName.equals(secondKey.elemName);
				if (sameName) {
					return 1.0f;
				} else if (firstKey.isPrimitiveType) {
					return 0.3f;
				} else {
					return 0.7f;
				}
			}
		}
	}
}
