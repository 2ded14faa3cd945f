/*
 * Fills MFUIRegistry for the "webml" model id in one pass. The image registry is created before
 * the loop that registers into it. Every other registration either uses the same id or takes no id
 * at all.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.IMFUIInitializer;
import com.cyderex.commons.mf.ui.MFUIRegistry;

/**
 * UI setup of the "webml" model (extension com.cyderex.commons.mf.ui.uiInitializer): the image
 * registry WebMLImages reads, with an image for each of its keys, the load and save processors,
 * the model persister the web project editor opens and saves with, the palette viewer preferences
 * of the WebML editors and the id provider class, and the root of an element's diagram (its root
 * XPath, as the web editors compute it).
 */
public class WRUIInitializer implements IMFUIInitializer {

	public final void init() {
		MFUIRegistry.createImageRegistry("webml");
		// each key's image is icons/full/webml/<key in lower case>.png of this bundle
		for (WebMLImages.Key key : WebMLImages.Key.values()) {
			// A key named FOO reads icons/full/webml/foo.png and is registered under
			// key.toString().
			MFUIRegistry.registerImage("com.cyderex.ide.ui", "icons/full/webml/" + key.name().toLowerCase() + ".png", key.toString(), "webml"); //$NON-NLS-1$
		}
		MFUIRegistry.registerLoadProcessor(new WRLoadProcessor());
		MFUIRegistry.registerSaveProcessor(new WRSaveProcessor());
		MFUIRegistry.registerModelPersister(new WRModelPersister());

		MFUIRegistry.createPaletteViewerPreferences("webml");

		MFUIRegistry.registerIdProviderClass("webml", WRIdProvider.class);
		// The method reference calls getRootXPath on whatever element the registry passes to it.
		MFUIRegistry.registerRootXPathProvider("webml", IMFElement::getRootXPath);
	}
}
