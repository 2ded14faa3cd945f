package com.cyderex.bpm.bo.ui;

import com.cyderex.commons.mf.ui.IMFUIInitializer;
import com.cyderex.commons.mf.ui.MFUIRegistry;

/**
 * Initial setup of the bpmbo ui package. Creates the image registry and the palette viewer preferences, and registers
 * the load and save processors, the model persister and the id provider.
 * 
 */
public class BPMBOUIInitializer implements IMFUIInitializer {

	/**
	 * Creates the "bpmbo" image registry that BPMBOImages looks up. The id provider is registered
	 * as a class, not as an instance.
	 */
	public final void init() {
		// setup registry and extension configuration
		MFUIRegistry.createImageRegistry("bpmbo");
		MFUIRegistry.registerLoadProcessor(new BPMBOLoadProcessor());
		MFUIRegistry.registerSaveProcessor(new BPMBOSaveProcessor());
		MFUIRegistry.registerModelPersister(new BPMBOModelPersister());

		// setup viewer preferences
		MFUIRegistry.createPaletteViewerPreferences("bpmbo");

		// id provider
		MFUIRegistry.registerIdProviderClass("bpmbo", BPMBOIdProvider.class);
	}

}
