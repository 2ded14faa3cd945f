/*
 * Fixed set of named activation-file validation outcomes, each with a code and a user-facing
 * label, used like an enum but open to extra instances. getByException builds a fresh
 * ERROR_BY_EXCEPTION outcome that carries an exception's message. Callers treat null as success
 * and compare results with these constants, which works by reference because equals is not
 * overridden. createSavingResult wraps an outcome for the writers.
 */
package com.cyderex.commons.startup.internal.data;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.startup.IActivationFile;

import org.apache.commons.lang.StringUtils;

public final class ActivationFileValidation {

	/**
	 * Each constant's code repeats its field name, and the label is the text meant for the user.
	 */
	public static final ActivationFileValidation EXPIRED                      = new ActivationFileValidation("EXPIRED", "Your license has expired.");
	public static final ActivationFileValidation INVALID_CHECKCODE            = new ActivationFileValidation("INVALID_CHECKCODE", "Invalid checkcode.");
	public static final ActivationFileValidation INVALID_USER                 = new ActivationFileValidation("INVALID_USER", "Invalid name.");
	public static final ActivationFileValidation INVALID_EDITION              = new ActivationFileValidation("INVALID_EDITION", "Invalid edition.");
	public static final ActivationFileValidation INVALID_SERIAL               = new ActivationFileValidation("INVALID_SERIAL", "Invalid serial number.");
	public static final ActivationFileValidation CANNOT_READ_ACTIVATION_FILE  = new ActivationFileValidation("CANNOT_READ_ACTIVATION_FILE", "Cannot read activation file.");
	public static final ActivationFileValidation INVALID_SERIAL_FOR_EDITION   = new ActivationFileValidation("INVALID_SERIAL_FOR_EDITION", "Invalid serial for this edition.");
	public static final ActivationFileValidation ERROR                        = new ActivationFileValidation("ERROR", "Error occurred.");
	public static final ActivationFileValidation UNKOWN_ERROR                 = new ActivationFileValidation("UNKOWN_ERROR", "Unexpected internal error.");
	public static final ActivationFileValidation UNDEFINED_WORKING_MODE       = new ActivationFileValidation("UNDEFINED_WORKING_MODE", "Undefined working mode");
	public static final ActivationFileValidation MISSING_LICENSE_TYPE         = new ActivationFileValidation("MISSING_LICENSE_TYPE", "Missing license type.");
	public static final ActivationFileValidation NO_AVAILABLE_ACTIVATIONS_FOUND = new ActivationFileValidation("NO_AVAILABLE_ACTIVATIONS_FOUND", "No available activations found.");
	public static final ActivationFileValidation INVALID_START_N_ENDA_ACT_CODE= new ActivationFileValidation("INVALID_START_N_ENDA_ACT_CODE", "Invalid start/end activation code tokens.");
	public static final ActivationFileValidation MISMATCH_SERIAL_TYPES        = new ActivationFileValidation("MISMATCH_SERIAL_TYPES", "Your serial type does not match.") ;
	
	/**
	 * Never null after construction: null inputs become empty strings, and an empty code fails the
	 * check below.
	 */
	private final String code;
	
	private final String label;

	private final String description;

	private ActivationFileValidation(String code, String label) {
		super();
		this.code = StringUtils.defaultString(code);
		this.label = StringUtils.defaultString(label);
		// The description uses the raw arguments, so a null label prints as "null" there while
		// getLabel returns an empty string.
		this.description = new StringBuilder()
		                        .append(this.getClass().getSimpleName())
		                        .append(" ").append(code)
		                        .append(" '").append(label).append("'")
							    .toString();
		// Checked after the defaulting, so a null code also throws IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(this.getCode()));
	}

	public final String getCode() {
		return code;
	}

	public final String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return description;
	}
	
	/**
	 * The activation file argument is not used; the result depends only on this outcome.
	 */
	public ActivationFileSavingResult createSavingResult(IActivationFile activationFile) {
		return new ActivationFileSavingResult(this);
	}
	
	public static ActivationFileValidation getByException(Exception e) {
		// Each call makes a new instance, so the result never matches ERROR or any other constant
		// by reference. A null exception or a null message gives an empty label.
		return new ActivationFileValidation("ERROR_BY_EXCEPTION", e != null ? e.getLocalizedMessage() : ""); //$NON-NLS-1$
	}
}
