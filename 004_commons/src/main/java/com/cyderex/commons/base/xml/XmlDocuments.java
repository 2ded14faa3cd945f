/*
 * Gives SAXReader instances for dom4j parsing. The supplier gives a new reader on each call. parse
 * opens a stream from an InputSupplier, reads a document with a reader of its own and closes the
 * stream.
 */
package com.cyderex.commons.base.xml;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

import com.google.common.base.Supplier;
import com.google.common.io.InputSupplier;

/**
 * Reading XML documents with dom4j.
 */
public final class XmlDocuments {

	private XmlDocuments() {
	}

	/**
	 * @return a supplier that gives a new SAX reader on each call, since a reader is not safe to
	 *         share between threads
	 */
	public static Supplier<SAXReader> newSaxReaderSupplier() {
		return new Supplier<SAXReader>() {
			public SAXReader get() {
				return new SAXReader();
			}
		};
	}

	/**
	 * Parses the XML of the stream that the input opens, and closes that stream.
	 */
	public static Document parse(InputSupplier<? extends InputStream> input) throws DocumentException, IOException {
		// If opening fails, there is no stream, and the exception passes straight out.
		InputStream in = input.getInput();
		try {
			return new SAXReader().read(in);
		} finally {
			// Runs on success and on a DocumentException alike, so the stream never stays open.
			in.close();
		}
	}
}
