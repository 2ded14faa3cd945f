package com.cyderex.units.ws.rtx.beans;

import com.cyderex.rtx.beans.BasicOperationUnitBean;

import java.util.Map;

import org.dom4j.Document;

/**
 * The data returned by a solicit-response web-service unit.
 */
public class SolictUnitBean extends BasicOperationUnitBean {
	/**
	 * The SOAP envelope is stored as given; the getter returns the same Document instance, not a
	 * copy.
	 */
	private Document soapEnvelope;
	/**
	 * Attachment blobs and content ids are kept in two separate arrays, and nothing here checks
	 * that their lengths match.
	 */
	private Object[] attachmentBlobs;
	private Object[] attachmentCids;
	private Map map;

	/**
	 * @return the soapEnvelope
	 */
	public Document getSoapEnvelope() {
		return soapEnvelope;
	}
	/**
	 * @param soapEnvelope the soapEnvelope to set
	 */
	public void setSoapEnvelope(Document soapEnvelope) {
		this.soapEnvelope = soapEnvelope;
	}
	/**
	 * @return the attachmentBlobs
	 */
	public Object[] getAttachmentBlobs() {
		return attachmentBlobs;
	}
	/**
	 * @return the attachmentCids
	 */
	public Object[] getAttachmentCids() {
		return attachmentCids;
	}
	/**
	 * @param attachmentBlobs the attachmentBlobs to set
	 */
	public void setAttachmentBlobs(Object[] attachmentBlobs) {
		this.attachmentBlobs = attachmentBlobs;
	}
	/**
	 * @param attachmentCids the attachmentCids to set
	 */
	public void setAttachmentCids(Object[] attachmentCids) {
		this.attachmentCids = attachmentCids;
	}
	/**
	 * @return the map
	 */
	public Map getMap() {
		return map;
	}
	/**
	 * The response data of solicit unit 
	 * @param result the map to set
	 */
	public void setMap(Map result) {
		// The map is stored by reference, so later changes made by the caller show through getMap.
		this.map = result;
	}
}
