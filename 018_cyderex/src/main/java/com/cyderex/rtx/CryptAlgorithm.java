/*
 * Hashes a string with a named MessageDigest and returns the digest of its UTF-8 bytes as
 * lower-case hex. The algorithm name is checked once, in the constructor.
 */
package com.cyderex.rtx;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * A one-way encryption of stored passwords: a message digest (MD5, SHA-1, SHA-256, ...)
 * of the UTF-8 text, written in lower-case hex.
 */
public class CryptAlgorithm {

	private final String algorithm;

	public CryptAlgorithm(String algorithm) throws NoSuchAlgorithmException {
		// An unknown name fails here with NoSuchAlgorithmException, so the lookup in encrypt is
		// not expected to fail later.
		MessageDigest.getInstance(algorithm);
		this.algorithm = algorithm;
	}

	public String getName() {
		return algorithm;
	}

	public String encrypt(String value) {
		if (value == null) {
			return null;
		}
		try {
			// A new digest is made on every call, so concurrent calls share no digest state.
			MessageDigest md = MessageDigest.getInstance(algorithm);
			return new String(Hex.encodeHex(md.digest(value.getBytes("UTF-8"))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
