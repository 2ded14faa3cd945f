/*
 * Writes a multipart string part whose header block carries a fixed Content-ID line in place of
 * the Content-Disposition header that StringPart normally sends, with name, value and charset
 * passed through to StringPart.
 */
package com.cyderex.commons.base.http;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.EncodingUtil;

/**
 * Writes a fixed {@code Content-ID} MIME header instead of the disposition header.
 */
final class MultipartRelatedRootPart extends StringPart {

	MultipartRelatedRootPart(String name, String value, String charset) {
		super(name, value, charset);
	}

	@Override
	protected void sendDispositionHeader(OutputStream out) throws IOException {
		// The identifier is a constant, so every instance writes the same Content-ID, and the part
		// name given to the constructor never appears in this header.
		out.write(EncodingUtil.getAsciiBytes("Content-ID: "));
		out.write(EncodingUtil.getAsciiBytes("<rootpart@vendor.example>"));
	}
}
