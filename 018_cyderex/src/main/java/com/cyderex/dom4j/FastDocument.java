/*
 * Redeclares the factory accessor for documents built by FastDocumentFactory.
 */
package com.cyderex.dom4j;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;

/**
 * Optimized DOM4j document
 */
public interface FastDocument extends Document {

	DocumentFactory getDocumentFactory();

}
