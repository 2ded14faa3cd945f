package com.cyderex.ide.ui;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.ui.AbstractMFSaveProcessor;
import com.cyderex.commons.startup.WRUIStartupPlugin;

/**
 * This class implements a save processor for the "webml" model. The class
 * process a model by updating its CRC code.
 * 
 * @see WRLoadProcessor
 */
public class WRSaveProcessor extends AbstractMFSaveProcessor {

	/**
	 * Public constructor.
	 */
	public WRSaveProcessor() {
		super("webml");
	}

	@Override
	public void process(final IMFRootElement rootElem) {
		// A failed CRC update is logged rather than rethrown, so this processor never stops the
		// save.
		try {
			WRLoadProcessor.processCRC(rootElem, false);
		} catch (MFException e) {
			WRUIStartupPlugin.logException(e, e.getLocalizedMessage(),"com.cyderex.ide.ui");
		}
	}

}
