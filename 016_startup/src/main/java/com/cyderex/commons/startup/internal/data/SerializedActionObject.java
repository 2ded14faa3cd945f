/*
 * Holds a string and writes it as UTF-8 text to a file, creating the file's parent directories
 * first.
 */
package com.cyderex.commons.startup.internal.data;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public final class SerializedActionObject
{

	private final String scrambledCode;

	public SerializedActionObject(String scrambledCode) {
		this.scrambledCode = scrambledCode;
	}

	public void serialize(File file) throws IOException {
		byte[] encodedBytes = scrambledCode.getBytes(Charsets.UTF_8);
		// Encoding to UTF-8 and decoding back yields the same string that is then written.
		String encoded = new String(encodedBytes, Charsets.UTF_8);
		file.getParentFile().mkdirs();
		Files.write(encoded, file, Charsets.UTF_8);
	}

}
