/*
 * Static registry of UI services kept per model id: image registries, palette viewer preferences,
 * id provider classes, element label providers, tree children comparators, manual model conversion
 * handler builders and root XPath providers. Each getter over these maps first calls MFUIPlugin's
 * runInitializers, and each register or create method goes through that getter. As a result,
 * initializers have run before a duplicate is judged, and a second registration for an id throws
 * UnsupportedOperationException. Load and save processors and model persisters are not stored here
 * but passed through to MFRegistry. dispose empties the local maps and leaves MFRegistry as it is.
 */
package com.cyderex.commons.mf.ui;

import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IManualModelConversionHandler.ManualModelConversionHandlerBuilder;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.commons.mf.ui.viewers.IMFRootXPathProvider;
import com.cyderex.commons.mf.ui.viewers.IMFTreeChildrenComparator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.ui.palette.DefaultPaletteViewerPreferences;
import org.eclipse.gef.ui.palette.PaletteViewerPreferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.osgi.framework.Bundle;

public final class MFUIRegistry {

	/**
	 * Every map is keyed by model id, and a lookup for an id with nothing registered returns null.
	 * This class does no locking around the maps.
	 */
	private static final Map<String, ImageRegistry> IMAGE_REGS = Maps.newHashMap();
	private static final Map<String, PaletteViewerPreferences> PALETTE_PREFS = Maps.newHashMap();
	private static final Map<String, Class<? extends IMFIdProvider>> ID_PROVIDERS = Maps.newHashMap();
	private static final Map<String, IMFElementLabelProvider> ELEMENT_LABEL_PROVIDERS = Maps.newHashMap();
	private static final Map<String, IMFTreeChildrenComparator> TREE_CHILDREN_COMPARATOR = Maps.newHashMap();
	private static final Map<String, ManualModelConversionHandlerBuilder> MANUAL_MODEL_CONVERSION_HANDLER_BUILDERS = Maps.newHashMap();
	private static final Map<String, IMFRootXPathProvider> ROOT_XPATH_PROVIDERS = Maps.newHashMap();

	private static final Log LOG = LogFactory.getLog(MFUIRegistry.class);

	private MFUIRegistry() {
	}

	/**
	 * runInitializers is called before the lookup, so registrations made by initializers are
	 * visible to the first reader.
	 */
	public static final ImageRegistry getImageRegistry(String modelId) {
		//Initializers
		MFUIPlugin.getDefault().runInitializers();
		return IMAGE_REGS.get(modelId);
	}

	/**
	 * The duplicate check also runs the initializers, so an id already registered by an
	 * initializer cannot be registered again here. The new registry is bound to the display that
	 * Displays returns.
	 */
	public static final void createImageRegistry(String modelId) {
		if (getImageRegistry(modelId) != null) {
			throw new UnsupportedOperationException("Attempting to register twice the image register for the model id: " + modelId);
		}
		ImageRegistry imageReg = new ImageRegistry(Displays.getDisplay());
		IMAGE_REGS.put(modelId, imageReg);
	}

	/**
	 * imagePath is resolved against the bundle's root entry URL, so a relative path such as
	 * icons/a.png points inside the plug-in. A missing bundle or a malformed URL is logged, and
	 * the image is skipped rather than thrown.
	 */
	public static final void registerImage(String pluginId, String imagePath, String key, String modelId) {
		Bundle bundle = Platform.getBundle(pluginId);
		if (bundle == null) {
			LOG.error("Unable to register image " + imagePath + " - Plug-in " + pluginId + " not found: "); 
			return;
		}
		URL pluginURL = bundle.getEntry("/");
		try {
			registerImage(new URL(pluginURL, imagePath), key, modelId);			
		} catch (MalformedURLException e) {
			LOG.error("Unable to register image " + imagePath + " - Wrong URL: " + imagePath);
		}
	}

	/**
	 * The registry for modelId must already exist through createImageRegistry; otherwise only an
	 * error is logged. A key already present keeps its first descriptor, and the new one is
	 * dropped with a warning.
	 */
	private static final void registerImage(URL url, String key, String modelId) {
		ImageRegistry imageReg = getImageRegistry(modelId);
		if (imageReg == null) {
			LOG.error("Unable to find image registry for model identifier " + modelId);
		} else if (imageReg.getDescriptor(key) == null) {
			// Only a descriptor is stored; ImageRegistry creates the image from it on the first
			// get.
			ImageDescriptor result = ImageDescriptor.createFromURL(url);
			imageReg.put(key, result);
		} else {
			LOG.warn("Attempting to use twice the same image key " + key + " for model identifier " + modelId);
		}
	}

	public static final PaletteViewerPreferences getPaletteViewerPreferences(String modelId) {
		//Initializers
		MFUIPlugin.getDefault().runInitializers();
		return PALETTE_PREFS.get(modelId);
	}

	/**
	 * Every model's preferences wrap the same plug-in preference store, so palette settings
	 * changed for one model id are also read by all the others.
	 */
	public static final void createPaletteViewerPreferences(String modelId) {
		if (getPaletteViewerPreferences(modelId) != null) {
			throw new UnsupportedOperationException("Attempting to register twice the palette viewer preferences for the model id: " + modelId);
		}
		final IPreferenceStore store = MFUIPlugin.getDefault().getPreferenceStore();
		final DefaultPaletteViewerPreferences prefs = new DefaultPaletteViewerPreferences(store);
		// These are defaults only; values the user has set in the store still take precedence.
		store.setDefault("Use Large Icons - Details", false);
		store.setDefault("Use Large Icons - Columns", false);
		store.setDefault("Use Large Icons - Icons", false);
		store.setDefault("Use Large Icons - List", false);
		store.setDefault("Layout Setting", 2);
		PALETTE_PREFS.put(modelId, prefs);
	}

	public static final Class<? extends IMFIdProvider> getIdProviderClass(String modelId) {
		MFUIPlugin.getDefault().runInitializers();
		return ID_PROVIDERS.get(modelId);
	}

	/**
	 * Registering a null class stores null, which the check then treats as not registered, so a
	 * later call for the same id succeeds.
	 */
	public static final void registerIdProviderClass(String modelId, Class<? extends IMFIdProvider> cl) {
		if (getIdProviderClass(modelId) != null) {
			throw new UnsupportedOperationException("Attempting to register twice the id provider class for the model id: " + modelId);
		}
		ID_PROVIDERS.put(modelId, cl);
	}

	public static ManualModelConversionHandlerBuilder getManualModelConversionHandlerBuilder(String modelId) {
		MFUIPlugin.getDefault().runInitializers();
		return MANUAL_MODEL_CONVERSION_HANDLER_BUILDERS.get(modelId);
	}

	public static final void registerManualModelConversionHandlerBuilder(ManualModelConversionHandlerBuilder builder) {
		// The model id is read from the builder itself, so the builder must already report its id
		// when it is registered.
		String modelId = builder.getModelId();
		if (getManualModelConversionHandlerBuilder(modelId) != null) {
			throw new UnsupportedOperationException("Attempting to register twice " +
					"the manual model conversion handler builder for the model id: " + modelId);
		}
		MANUAL_MODEL_CONVERSION_HANDLER_BUILDERS.put(modelId, builder);
	}

	public static IMFElementLabelProvider getElementLabelProvider(String modelId) {
		MFUIPlugin.getDefault().runInitializers();
		return ELEMENT_LABEL_PROVIDERS.get(modelId);
	}

	public static final void registerElementLabelProvider(IMFElementLabelProvider labelProvider) {
		// As with the builders, the key comes from the provider's own getModelId.
		String modelId = labelProvider.getModelId();
		if (getElementLabelProvider(modelId) != null) {
			throw new UnsupportedOperationException("Attempting to register twice the element label provder for the model id: " + modelId);
		}
		ELEMENT_LABEL_PROVIDERS.put(modelId, labelProvider);
	}
	
	public static IMFTreeChildrenComparator getTreeChildrenComparator(String modelId) {
		MFUIPlugin.getDefault().runInitializers();
		return TREE_CHILDREN_COMPARATOR.get(modelId);
	}
	
	public static final void registerTreeChildrenComparator(String modelId, IMFTreeChildrenComparator treeChildrenComparator) {
		if (getTreeChildrenComparator(modelId) != null) {
			throw new UnsupportedOperationException("Attempting to register twice the element tree children comparator for the model id: " + modelId);
		}
		TREE_CHILDREN_COMPARATOR.put(modelId, treeChildrenComparator);
	}

	public static IMFRootXPathProvider  getRootXPathProvider(String modelId) {
		MFUIPlugin.getDefault().runInitializers();
		return ROOT_XPATH_PROVIDERS.get(modelId);
	}

	public static final void registerRootXPathProvider(String modelId, IMFRootXPathProvider provider) {
		if (getRootXPathProvider(modelId) != null) {
			throw new UnsupportedOperationException("Attempting to register twice the provider for the model id: " + modelId);
		}
		ROOT_XPATH_PROVIDERS.put(modelId, provider);
	}
	
	/**
	 * The load and save processors and the model persisters are kept by MFRegistry, where the
	 * model side finds them; these register and read them there.
	 */
	public static final void registerLoadProcessor(IMFLoadProcessor processor) {
		MFRegistry.registerLoadProcessor(processor);
	}

	public static final void registerSaveProcessor(IMFSaveProcessor processor) {
		MFRegistry.registerSaveProcessor(processor);
	}

	public static final void registerModelPersister(IModelPersister modelPersister) {
		MFRegistry.registerModelPersister(modelPersister);
	}

	/**
	 * The result is cast from whatever MFRegistry holds for the id. An entry of another type
	 * throws ClassCastException here, and a missing entry returns null.
	 */
	public static IMFSaveProcessor getSaveProcessor(String modelId) {
		return (IMFSaveProcessor) MFRegistry.getSaveProcessor(modelId);
	}

	public static IModelPersister getModelPersister(String modelId) {
		return MFRegistry.getModelPersister(modelId);
	}

	/**
	 * Only this class's maps are cleared; processors and persisters registered through MFRegistry
	 * stay in place.
	 */
	public static final void dispose(){
		IMAGE_REGS.clear();
		PALETTE_PREFS.clear();
		ID_PROVIDERS.clear();
		ELEMENT_LABEL_PROVIDERS.clear();
		TREE_CHILDREN_COMPARATOR.clear();
		MANUAL_MODEL_CONVERSION_HANDLER_BUILDERS.clear();
		ROOT_XPATH_PROVIDERS.clear();
	}

}
