package com.cyderex.units.ws.rtx.beans;

import java.util.Map;

import org.dom4j.Document;

/**
 * The data returned by a web service operation unit service.
 */
public class WSUnitBean extends XMLDocumentBean {
	/**
	 * These fields sit beside the inherited xmlDocument. Setting one of them never changes the
	 * others.
	 */
	private Map map;
	/**
	 * The request and response documents are kept apart from the result document and are stored by
	 * reference.
	 */
	private Document requestXmlDocument;
	private Document responseXmlDocument;

	/**
	 * @return the map
	 */
	public Map getMap() {
		return map;
	}
	
	/**
	 * The response data of web service unit
	 * @param result the map to set
	 */
	public void setMap(Map result) {
		this.map = result;
	}

	/**
	 * Sets the xml Document of the web service request
	 * @param requestXmlDocument
	 */
	public void setRequestXmlDocument(Document requestXmlDocument) {
		this.requestXmlDocument = requestXmlDocument;
	}

	/**
	 * Gets the xml Document of the web service request
	 * @return requestXmlDocument
	 */
	public Document getRequestXmlDocument() {
		return requestXmlDocument;
	}

	/**
	 * Sets the xml Document of the web service response
	 * @param responseXmlDocument
	 */
	public void setResponseXmlDocument(Document responseXmlDocument) {
		this.responseXmlDocument = responseXmlDocument;
	}

	/**
	 * Gets the xml Document of the web service response
	 * @return responseXmlDocument
	 */
	public Document getResponseXmlDocument() {
		return responseXmlDocument;
	}
}
