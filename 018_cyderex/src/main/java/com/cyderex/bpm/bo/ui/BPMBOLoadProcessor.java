/*
 * Load processor registered under the bpmbo key. Its process step leaves the loaded root element
 * unchanged.
 */
package com.cyderex.bpm.bo.ui;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.ui.AbstractMFLoadProcessor;

/**
 * 
 * Default ModelLoadProcessor implementation. Leaves the instance file untouched.
 * 
 */
public class BPMBOLoadProcessor extends AbstractMFLoadProcessor {

	public BPMBOLoadProcessor() {
		super("bpmbo");
	}

	public void process(IMFRootElement rootElem) throws MFException {
	}

}
