/*
 * Save processor registered under "bpmroles"; its process step leaves the root element unchanged.
 */
package com.cyderex.bpm.roles.ui;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.AbstractMFSaveProcessor;

public class BPMRolesSaveProcessor extends AbstractMFSaveProcessor {

	public BPMRolesSaveProcessor() {
		super("bpmroles");
	}

	public void process(IMFRootElement rootElem) {
		// nothing to do
	}

}
