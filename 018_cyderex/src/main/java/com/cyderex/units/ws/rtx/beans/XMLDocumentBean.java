package com.cyderex.units.ws.rtx.beans;

import com.cyderex.rtx.beans.BasicOperationUnitBean;

import org.dom4j.Document;

/**
 * The data returned by an operation unit service providing XML export 
 * functionality.
 */
public class XMLDocumentBean extends BasicOperationUnitBean {
	/**
	 * This is null until setXmlDocument is called, and the getter returns the last instance set.
	 */
	private Document xmlDocument;

	/**
	 * Gets the XML document result of the operation.
	 * @return The XML document result of the operation.
	 */
	public Document getXmlDocument() {
		return xmlDocument;
	}

	/**
	 * Sets the resulting XML document.
	 * @param xmlDocument The XML document result of the operation.
	 */
	public void setXmlDocument(Document xmlDocument) {
		this.xmlDocument = xmlDocument;
	}
}
