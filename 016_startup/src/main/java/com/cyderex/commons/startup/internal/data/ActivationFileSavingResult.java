/*
 * Immutable outcome of saving an activation file. It holds a non-null ActivationFileValidation and
 * a description, built once from the class name and that validation, for toString.
 */
package com.cyderex.commons.startup.internal.data;

import com.google.common.base.Preconditions;

public final class ActivationFileSavingResult {

	private final ActivationFileValidation type;

	private final String description;

	/**
	 * Package-private, so instances come from ActivationFileValidation.createSavingResult; a null
	 * type throws NullPointerException.
	 */
	ActivationFileSavingResult(ActivationFileValidation type) {
		super();
		this.type = Preconditions.checkNotNull(type);
		this.description = new StringBuilder().append(this.getClass().getSimpleName()).append(" ").append(this.getType()).toString();
	}

	public ActivationFileValidation getType() {
		return type;
	}

	@Override
	public String toString() {
		return description;
	}

}
