/*
 * Turns a trimmed algorithm name into a CryptAlgorithm, returning null instead of failing when the
 * name is blank or the constructor rejects it as unknown.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.CryptAlgorithm;

import java.security.NoSuchAlgorithmException;

/**
 * Finds the password encryption named by an attribute's "cryptAlgorithm" property.
 */
public final class CryptHelper {

	private CryptHelper() {
	}

	/**
	 * @return the algorithm, null when the name is blank or unknown
	 */
	public static CryptAlgorithm getCryptAlgorithm(String name) {
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		try {
			return new CryptAlgorithm(name.trim());
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
