/*
 * Base contract for bpmbo elements, giving an IBO and root XPath.
 */
package com.cyderex.bpm.bo.model;

import com.cyderex.commons.mf.IMFElement;

public interface IBPMBOElement extends IMFElement {
	public String MODEL_ID = "bpmbo";
	
	IBO getBO();
	
	String getRootXPath();
}
