/*
 * Reversibly scrambles a string into dash-grouped base-32 text and back. scramble XORs each
 * character with bytes from a Random seeded by the clock, and hides the eight seed bytes, masked
 * with a constant, at fixed positions among the result. unscramble reads the seed from the same
 * positions and replays the same random sequence. encode and decode pack bytes into 5-bit symbols
 * of ENCODECHARS and back.
 */
package com.cyderex.commons.startup.internal.helpers;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class Scrambler {
	
	/**
	 * The list of available chars, for base-32 encoding
	 */
	public static final String ENCODECHARS= "ABCDEFGHIJKLMNOPQRSTUVXYWZ234567";
	
	/**
	 * Static array of AND masks for use in encoding/decoding code
	 */
	private static final int[] andMasks = { 0x00, 0x01, 0x03, 0x07, 0x0F,
			0x1F, 0x3F, 0x7F, 0xFF };

	/**
	 * Performs obfuscation on the input string.
	 * @see #unscramble(String inputString)
	 * 
	 * @param inputString
	 * @return
	 */
	public static String scramble(String inputString) {

		long seed = System.currentTimeMillis();
		seed <<= 32;
		seed |= (System.currentTimeMillis() / 2 & 0xFFFFFFFF);
		
		Random rand = new Random(seed);
		// Eight extra bytes hold the seed. The string needs at least 36 characters for every seed
		// position to be reached; with fewer, charAt runs past the end and throws.
		byte[] input = new byte[inputString.length() + 8];

		int c1 = 0, c2 = 0;
		byte[] seedbytes = new byte[8];
		for (int i = 0; i < seedbytes.length; ++i) {
			// Little-endian: byte i holds bits 8i to 8i+7 of the seed.
			seedbytes[i] = (byte) ((seed & (0xFFL << (i * 8))) >>> (i * 8));
		}
		while (c1 + c2 < input.length) {
			// Positions count input characters: when c2 hits one of these, a seed byte is written
			// first and every later byte shifts one further right.
			if (c2 == 3 || c2 == 4 || c2 == 10 || c2 == 15 || c2 == 16
					|| c2 == 21 || c2 == 23 || c2 == 35) {
				input[c1 + c2] = (byte) (seedbytes[c1++] ^ (byte) 0x76);
			}

			// Only the low 8 bits of each char survive, so only characters up to U+00FF round-trip
			// through the ISO-8859-1 decoding in unscramble.
			input[c1 + c2] = (byte) (inputString.charAt(c2++) ^ (byte) rand
					.nextInt(256));
		}

		String encoded = encode(input);

		return encoded;
	}

	/**
	 * Converts the given byte array into base-32 encoded form.
	 * 
	 * @param byteArray
	 * @return
	 */
	private static String encode(byte[] byteArray) {

		String encodeChars = ENCODECHARS;
			
		byte[] buffer = byteArray;

		int bufferIndex = 0;
		int bitOffset = 0;
		int i = 0;
		int working = 0;

		StringBuffer returnBuffer = new StringBuffer();

		while (bufferIndex < buffer.length) {

			// bitOffset counts bits already taken from the current byte. From 4 up, the 5-bit
			// group spans two bytes: at 5 it takes this byte's low 3 bits shifted up 2 plus the
			// next byte's top 2, leaving bitOffset at 2.
			if (bitOffset < 4) {

				working = (int) (((buffer[bufferIndex]) >> (3 - bitOffset)) & 0x1F);
				bitOffset += 5;

			} else {

				bitOffset -= 3;
				working = (int) ((buffer[bufferIndex++] << bitOffset) & 0x1F);

				if (bufferIndex < buffer.length) {

					working = (int) (working | ((buffer[bufferIndex] >> (8 - bitOffset)) & andMasks[bitOffset]));
				}
			}

			returnBuffer.append(encodeChars.charAt((working)));
			i++;

			// A dash after every 15 symbols, but never at the very end.
			if (i % 15 == 0) {
				if (bufferIndex < buffer.length) {
					returnBuffer.append('-');
				}
			}
		}

		return returnBuffer.toString();
	}

	/**
	 * Performs de-obfuscation on an input string
	 * @see #scramble(String inputString)
	 * 
	 * @param inputString
	 * @return
	 */
	public static String unscramble(String inputString) {

		byte[] input = new byte[0];

		input = decode(inputString);
		// The decoded data must hold at least the 8 seed bytes.
		byte[] toUnscramble = new byte[input.length - 8];

		int c1 = 0, c2 = 0;

		long seed = 0;
		while (c1 + c2 < input.length) {
			if (c2 == 3 || c2 == 4 || c2 == 10 || c2 == 15 || c2 == 16
					|| c2 == 21 || c2 == 23 || c2 == 35) {
				// The long cast sign-extends, so the mask keeps only the 8 bits belonging at this
				// position.
				seed |= (((long) (byte) (input[(c2 + c1)] ^ (byte) 0x76)) << (c1 * 8)) & (0xFFL << (c1 * 8));
				c1++;
			}

			toUnscramble[c2] = input[(c2++) + c1];
		}

		Random rand = new Random(seed);
		// The same seed gives the same nextInt(256) sequence scramble used, and XOR undoes it.
		for (int i = 0; i < toUnscramble.length; ++i) {
			toUnscramble[i] ^= rand.nextInt(256);
		}

		String toReturn = null;
		try {
			toReturn = new String(toUnscramble, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			//ignore
		}

		return toReturn;

	}

	/**
	 * Converts the given base-32 encoded string to a byte array
	 * 
	 * @param inputString
	 * @return
	 */
	private static byte[] decode(String inputString) {

		String encodeChars = ENCODECHARS;
		int stringindex = 0;
		int byteindex = 0;
		int bitoffset = 0;

		byte[] outBuffer = new byte[0];

		inputString = filterExtraChars(inputString);

		// Rounds down, so encode's trailing pad bits are dropped: 10 symbols (50 bits) give 6
		// bytes.
		outBuffer = new byte[(inputString.length() * 5 / 8)];

		while (byteindex < outBuffer.length) {

			if (bitoffset < 4) {
				outBuffer[byteindex] = (byte) (outBuffer[byteindex] | (encodeChars
						.indexOf(inputString.charAt(stringindex++)) << (3 - bitoffset)));
				bitoffset += 5;

			} else {

				bitoffset -= 3;
				// This symbol is split across two bytes: its high bits finish this byte, and the
				// same symbol, read again below before stringindex advances, starts the next.
				outBuffer[byteindex] = (byte) (outBuffer[byteindex] | (encodeChars
						.indexOf(inputString.charAt(stringindex)) >> bitoffset));

				byteindex++;

				if (byteindex < outBuffer.length) {
					outBuffer[byteindex] = 0;
					outBuffer[byteindex] = (byte) (encodeChars
							.indexOf(inputString.charAt(stringindex++)) << (8 - bitoffset));
				}
			}
		}
		return outBuffer;
	}

	/**
	 * Strips out any illegal characters and returns a clean,
	 * structually sound input string
	 * 
	 * @param inputString
	 * @return
	 */
	private static String filterExtraChars(String inputString) {

		String encodeChars = ENCODECHARS;
			
		char currChar;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < inputString.length(); i++) {
			currChar = Character.toUpperCase(inputString.charAt(i));
			if (encodeChars.indexOf(currChar) != -1) {
				buf.append(currChar);
			}
		}
		return buf.toString();
	}
	
}
