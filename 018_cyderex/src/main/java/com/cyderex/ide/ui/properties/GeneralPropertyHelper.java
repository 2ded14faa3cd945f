/*
 * Static holder for the type names offered for context parameters and for variables. Its private
 * constructor prevents instances.
 */
package com.cyderex.ide.ui.properties;

public class GeneralPropertyHelper {

	private static final String[] CTX_PARAM_TYPES = { "blob", "boolean", "date", "decimal", "entity", "float",
			"integer", "password", "string", "text", "time", "timestamp", "url" };
	/**
	 * This list starts with an empty entry, unlike the context-parameter list.
	 */
	private static final String[] VARIABLE_TYPES = { "", "blob", "boolean", "date", "decimal", "float", "integer",
			"string", "time", "timestamp" };
	
	private GeneralPropertyHelper() {
	}

	/**
	 * Returns the shared array itself, so callers must not change its entries.
	 */
	public static final String[] getContextParameterTypes() {
		return CTX_PARAM_TYPES;
	}

	public static final String[] getVariablesTypes() {
		return VARIABLE_TYPES;
	}
}
