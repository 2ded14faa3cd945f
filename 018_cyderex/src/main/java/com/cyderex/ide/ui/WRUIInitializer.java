package com.cyderex.ide.ui;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.IMFUIInitializer;
import com.cyderex.commons.mf.ui.MFUIRegistry;

/**
 * UI setup of the "webml" model (extension com.cyderex.commons.mf.ui.uiInitializer): the image
 * registry WebMLImages reads, the load and save processors, the model persister the web project
 * editor opens and saves with, the palette viewer preferences of the WebML editors and the id
 * provider class, and the root of an element's diagram (its root XPath, as the web editors compute it).
 */
public class WRUIInitializer implements IMFUIInitializer {

	public final void init() {
		MFUIRegistry.createImageRegistry("webml");
		MFUIRegistry.registerLoadProcessor(new WRLoadProcessor());
		MFUIRegistry.registerSaveProcessor(new WRSaveProcessor());
		MFUIRegistry.registerModelPersister(new WRModelPersister());

		MFUIRegistry.createPaletteViewerPreferences("webml");

		MFUIRegistry.registerIdProviderClass("webml", WRIdProvider.class);
		MFUIRegistry.registerRootXPathProvider("webml", IMFElement::getRootXPath);
	}
}
