/*
 * Writes a whole string into this file through commons-io; when the file already exists and the
 * text's character count equals the file's byte length, a space is appended first.
 */
package com.cyderex.generator.io;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class DescriptorFile extends File {

	private static final long serialVersionUID = 1L;

	public DescriptorFile(String pathname) {
		super(pathname);
	}

	public void write(String content) throws IOException {
		write(content, null);
	}

	public void write(String content, String encoding) throws IOException {
		if (exists() && content.length() == length()) {
			content = content + " ";
		}
		FileUtils.writeStringToFile(this, content, encoding);
	}
}
