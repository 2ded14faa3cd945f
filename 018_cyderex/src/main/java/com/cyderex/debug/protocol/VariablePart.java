/*
 * Immutable holder of one reported variable; the three fields are stored as given with no null
 * checks, so name and value may be null as well as the model.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.ModelURI;

/**
 * One variable of a stack frame as the debugged application reports it: its name, the model
 * element it stands for (may be null) and its value as text.
 */
public final class VariablePart {

	private final String name;

	private final ModelURI model;

	private final String value;

	public VariablePart(String name, ModelURI model, String value) {
		this.name = name;
		this.model = model;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public ModelURI getModel() {
		return model;
	}

	public String getValue() {
		return value;
	}
}
