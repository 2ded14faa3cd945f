/*
 * Static helpers that create, parse and write dom4j documents. Both parse methods get a fresh
 * reader from newReader, which turns off external entities and external DTD loading before any
 * input is read, and they wrap dom4j failures in RTXException. serialize writes compact XML to the
 * caller's writer, while toString gives an indented form for logging.
 */
package com.cyderex.rtx.xml;

import com.cyderex.rtx.RTXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Reading and writing the XML documents of the web-service units (dom4j).
 */
public final class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * A new reader per parse, so settings and state are never shared between calls.
	 */
	private static SAXReader newReader() throws RTXException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parser that doesn't recognise one of these features throws SAXException, which is
			// reported as a configuration failure instead of reading with the feature left on.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new RTXException("Could not configure the XML reader", e);
		}
		return reader;
	}

	public static Document newDocument() {
		return DocumentHelper.createDocument();
	}

	public static Document parse(InputStream in) throws RTXException {
		try {
			return newReader().read(in);
		} catch (DocumentException e) {
			throw new RTXException("Could not parse the XML document", e);
		}
	}

	public static Document parse(String text) throws RTXException {
		try {
			return newReader().read(new StringReader(text));
		} catch (DocumentException e) {
			throw new RTXException("Could not parse the XML document", e);
		}
	}

	/** Writes the node (UTF-8 declaration for a document). */
	public static void serialize(Node node, Writer writer) throws RTXException {
		try {
			XMLWriter w = new XMLWriter(writer, OutputFormat.createCompactFormat());
			w.write(node);
			// Flushes but doesn't close, so the writer stays open for the caller.
			w.flush();
		} catch (IOException e) {
			throw new RTXException("Could not write the XML document", e);
		}
	}

	/** The indented text of the node, for the log. */
	public static String toString(Node node) {
		if (node == null) {
			return "null";
		}
		StringWriter sw = new StringWriter();
		try {
			XMLWriter w = new XMLWriter(sw, OutputFormat.createPrettyPrint());
			w.write(node);
			w.flush();
		} catch (IOException e) {
			// On a write error, falls back to dom4j's unformatted asXML text rather than failing.
			return node.asXML();
		}
		return sw.toString();
	}
}
