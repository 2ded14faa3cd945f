/*
 * Sets up the "bpmroles" pieces in the shared MFUIRegistry: an image registry, the load and save
 * processors, the model persister, palette viewer preferences and the ID provider class.
 */
package com.cyderex.bpm.roles.ui;

import com.cyderex.commons.mf.ui.IMFUIInitializer;
import com.cyderex.commons.mf.ui.MFUIRegistry;

public class BPMRolesUIInitializer implements IMFUIInitializer {

    public final void init() {
		MFUIRegistry.createImageRegistry("bpmroles");
		MFUIRegistry.registerLoadProcessor(new BPMRolesLoadProcessor());
		MFUIRegistry.registerSaveProcessor(new BPMRolesSaveProcessor());
		MFUIRegistry.registerModelPersister(new BPMRolesModelPersister());
		MFUIRegistry.createPaletteViewerPreferences("bpmroles");
		MFUIRegistry.registerIdProviderClass("bpmroles", BPMRolesIdProvider.class);
	}
	
}
