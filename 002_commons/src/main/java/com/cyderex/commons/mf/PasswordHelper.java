/*
 * Converts strings to and from Base64: encrypt Base64-encodes the text's ASCII bytes and decrypt
 * reverses it. Both log and return an empty string if a charset is unavailable.
 */
package com.cyderex.commons.mf;

import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class PasswordHelper {
	
	public final static String encrypt(String value) {
		String newvalue = "";

		try {
			String enc = "ASCII";
			String enc2 = "ISO-8859-1";
			// getBytes with ASCII turns each character outside ASCII into a replacement byte, so
			// decrypt(encrypt(s)) gives back s only when s is pure ASCII.
			byte[] buffer = (new String(value.getBytes(enc)))
					.getBytes(enc2);
			newvalue = new String(Base64.encodeBase64(buffer), enc2);
		} catch (UnsupportedEncodingException e) {
			Logs.logError(e, e.getLocalizedMessage(), MFPlugin.getDefault()
					.getBundle());
		}

		return newvalue;

	}

	public final static String decrypt(String value, String decrypt) {
		// Decoding happens only when the flag is exactly "true"; any other value, including null,
		// returns the input unchanged.
		if ("true".equals(decrypt))
			return PasswordHelper.decrypt(value);
		
		return value;
	}

	public final static String decrypt(String value) {
		String newvalue = "";

		try {
			String enc = "ASCII";
			String enc2 = "ISO-8859-1";
			byte[] buffer = (new String(value.getBytes(enc)))
					.getBytes(enc2);
			newvalue = new String(Base64.decodeBase64(buffer), enc2);
		} catch (UnsupportedEncodingException e) {
			Logs.logError(e, e.getLocalizedMessage(), MFPlugin.getDefault()
					.getBundle());
		}

		return newvalue;

	}

}
