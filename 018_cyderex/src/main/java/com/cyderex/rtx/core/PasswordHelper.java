/*
 * Turns a Base64 encoded password from the configuration back into plain text, and reports
 * encoding failures as an RTXException tagged with the asking service.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

/**
 * Decodes the passwords that the IDE writes encoded into the generated configuration
 * (the same Base64 form as com.cyderex.commons.mf.PasswordHelper, which encodes them; that
 * class runs inside Eclipse, this one in the web application).
 */
public final class PasswordHelper {

	private PasswordHelper() {
	}

	/**
	 * @param service the service asking (may be null), named in the error
	 */
	public static String decrypt(String value, RTXService service) throws RTXException {
		// A missing password stays null instead of failing.
		if (value == null) {
			return null;
		}
		try {
			// The text goes through ASCII bytes and back into ISO-8859-1 bytes before decoding;
			// characters outside ASCII become '?' in the first step.
			byte[] buffer = new String(value.getBytes("ASCII")).getBytes("ISO-8859-1");
			// Reading the decoded bytes as ISO-8859-1 maps each byte to exactly one character, so
			// no byte sequence is rejected.
			return new String(Base64.decodeBase64(buffer), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			RTXException ex = new RTXException("Could not decode password", e);
			ex.setService(service);
			throw ex;
		}
	}
}
