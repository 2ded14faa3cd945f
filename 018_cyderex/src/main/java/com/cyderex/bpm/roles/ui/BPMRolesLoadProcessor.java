/*
 * Load processor registered under the "bpmroles" name; its processing step leaves the loaded root
 * element unchanged.
 */
package com.cyderex.bpm.roles.ui;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.ui.AbstractMFLoadProcessor;

public class BPMRolesLoadProcessor extends AbstractMFLoadProcessor {

	public BPMRolesLoadProcessor() {
		super("bpmroles");
	}

	public void process(IMFRootElement rootElem) throws MFException {
		// nothing to do
	}

}
