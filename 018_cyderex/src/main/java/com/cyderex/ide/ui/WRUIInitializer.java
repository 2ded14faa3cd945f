package com.cyderex.ide.ui;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.IMFUIInitializer;
import com.cyderex.commons.mf.ui.MFUIRegistry;

/**
 * UI setup of the "webml" model (extension com.cyderex.commons.mf.ui.uiInitializer): the image
 * registry WebMLImages reads, the load and save processors, the model persister the web project
 * editor opens and saves with, the palette viewer preferences of the WebML editors, the id
 * provider class and the XPath of the element an element's graph editor shows (which the
 * outline's selection asks for).
 */
public class WRUIInitializer implements IMFUIInitializer {

	public final void init() {
		MFUIRegistry.createImageRegistry("webml");
		MFUIRegistry.registerLoadProcessor(new WRLoadProcessor());
		MFUIRegistry.registerSaveProcessor(new WRSaveProcessor());
		MFUIRegistry.registerModelPersister(new WRModelPersister());

		MFUIRegistry.createPaletteViewerPreferences("webml");

		MFUIRegistry.registerIdProviderClass("webml", WRIdProvider.class);
		MFUIRegistry.registerRootXPathProvider("webml", WRUIInitializer::getGraphEditorXPath);
	}

	/**
	 * The element whose diagram shows the element: its site view, module view, service view or data model (the
	 * editors SiteViewEditor, ModuleViewEditor, ServiceViewEditor, DataModelEditor), else the project (ProjectEditor).
	 */
	private static String getGraphEditorXPath(IMFElement element) {
		IMFElement view = element.selectSingleElement(
				"ancestor-or-self::*[self::SiteView or self::ModuleView or self::ServiceView or self::DataModel][1]");
		return (view != null ? view : element.getRootElement()).getXPath();
	}
}
