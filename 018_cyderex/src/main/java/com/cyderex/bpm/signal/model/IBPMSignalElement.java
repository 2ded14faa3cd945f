/*
 * Base for bpmsignal elements, giving access to the Signal, root XPath and model id.
 */
package com.cyderex.bpm.signal.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * BPMSignalElement Interface
 * 
 *
 */
public interface IBPMSignalElement extends IMFElement {

	public static final String MODEL_ID = "bpmsignal";

	public ISignal getSignal ();

	public String getRootXPath ();

}
