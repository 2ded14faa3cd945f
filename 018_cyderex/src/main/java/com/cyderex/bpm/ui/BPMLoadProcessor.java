/*
 * Hands "bpm" to the base load processor and leaves each loaded root element unchanged, because
 * its process step is empty.
 */
package com.cyderex.bpm.ui;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.ui.AbstractMFLoadProcessor;

public class BPMLoadProcessor extends AbstractMFLoadProcessor {

	public BPMLoadProcessor() {
		super("bpm");
	}
	
	public void process(IMFRootElement rootElement) throws MFException {
	}
	
}
