package com.cyderex.bpm.bo.ui;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.AbstractMFSaveProcessor;

/**
 * 
 * Default ModelSaveProcessor implementation. Leaves the instance file untouched.
 * 
 */
public class BPMBOSaveProcessor extends AbstractMFSaveProcessor {

	public BPMBOSaveProcessor() {
		super("bpmbo");
	}

	/**
	 * Does nothing; the id-to-uuid renaming on save happens in BPMBOModelPersister.writeModel.
	 */
	public void process(IMFRootElement rootElem) {
	}

}
