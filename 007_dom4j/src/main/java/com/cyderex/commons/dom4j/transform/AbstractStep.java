/*
 * Holds the label that both getLabel and toString return; the constructor throws
 * NullPointerException on a null label, so neither ever returns null.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Preconditions;

/**
 * A {@link Step} with its label; subclasses give the rules.
 */
public abstract class AbstractStep implements Step {

	private final String label;

	protected AbstractStep(String label) {
		this.label = Preconditions.checkNotNull(label);
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}

}
