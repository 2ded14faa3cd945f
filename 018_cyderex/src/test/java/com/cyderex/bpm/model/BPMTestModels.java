/*
 * Sets up the model framework without a running platform so that tests can load, edit and write
 * models. register builds an in-memory extension registry when none exists, declares the
 * framework's initializer extension point plus one contribution for each entry of INITIALIZERS,
 * makes that registry the default, creates MFPlugin, then runs every initializer whose model
 * factory is still missing. load parses text with the model's reader and binds it with its
 * factory, write serializes a root to a UTF-8 string, and add creates, attaches and gives an id to
 * an element through undoable operations. register has to run before load, because load fetches
 * the factory by model id.
 */
package com.cyderex.bpm.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFInitializer;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * The models of 018 registered as the plug-ins declare them: the framework's initializer
 * extension point and one initializer per model. Loading, adding through the framework's
 * operations and writing back go through the model framework.
 */
public final class BPMTestModels {

	/** Initializer class names by model id. */
	static final Map<String, String> INITIALIZERS = new LinkedHashMap<String, String>();

	static {
		// The map keeps insertion order, so contributions and initializer runs follow this order,
		// starting with webml. The other models are named as strings and loaded reflectively,
		// while the process model's class is referenced directly.
		INITIALIZERS.put("webml", "com.cyderex.ide.model.WebMLModelInitializer");
		INITIALIZERS.put(IBPMElement.MODEL_ID, BPMModelInitializer.class.getName());
		INITIALIZERS.put("bpmbo", "com.cyderex.bpm.bo.model.BPMBOModelInitializer");
		INITIALIZERS.put("bpmroles", "com.cyderex.bpm.roles.model.BPMRolesModelInitializer");
		INITIALIZERS.put("bpmsignal", "com.cyderex.bpm.signal.model.BPMSignalModelInitializer");
	}

	private BPMTestModels() {
	}

	/**
	 * When another test made the registry first, the framework has already run its
	 * initializers, and the ones missing are run as the framework runs them.
	 */
	public static synchronized void register() throws Exception {
		// Only the first caller builds a registry; later calls, from this class or from another
		// test, reuse the existing one.
		if (RegistryFactory.getRegistry() == null) {
			Object token = new Object();
			// The same token object is passed to every addContribution call below, since it is the
			// key the registry was created with.
			IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
			// The point is contributed under the framework's bundle name, so its full id is that
			// name followed by ".model.initializer", which is the id the extension below names.
			registry.addContribution(xml("<plugin><extension-point id='model.initializer' name='initializer'/></plugin>"),
					ContributorFactorySimple.createContributor("com.cyderex.commons.mf"), false, null, null, token);
			StringBuilder ext = new StringBuilder("<plugin><extension point='com.cyderex.commons.mf.model.initializer'>");
			for (String initializer : INITIALIZERS.values()) {
				ext.append("<initializer class='").append(initializer).append("'/>");
			}
			registry.addContribution(xml(ext.append("</extension></plugin>").toString()),
					ContributorFactorySimple.createContributor("com.cyderex.bpm"), false, null, null, token);
			// After this, RegistryFactory.getRegistry returns this registry, so the null check
			// above skips the whole block on later calls.
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
		}
		// The framework plug-in object is created only when getDefault reports none.
		if (MFPlugin.getDefault() == null) {
			new MFPlugin();
		}
		for (Map.Entry<String, String> entry : INITIALIZERS.entrySet()) {
			// An existing factory means the initializer has already run, through the registry or
			// an earlier call, so it is skipped. Calling register from several test classes
			// therefore never initializes a model twice.
			if (MFRegistry.getModelFactory(entry.getKey()) == null) {
				((IMFInitializer) Class.forName(entry.getValue()).getDeclaredConstructor().newInstance()).init();
			}
		}
	}

	/**
	 * register(), with the UI plug-in and the process model's image registry that the label
	 * providers use (normally made by the bpm UI initializer, which the tests have no workbench for).
	 */
	public static void registerWithImages() throws Exception {
		register();
		if (MFUIPlugin.getDefault() == null) {
			new MFUIPlugin();
		}
		// The image registry for the process model is created only when none exists for its model
		// id.
		if (MFUIRegistry.getImageRegistry(IBPMElement.MODEL_ID) == null) {
			MFUIRegistry.createImageRegistry(IBPMElement.MODEL_ID);
		}
	}

	public static ByteArrayInputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	public static IMFRootElement load(String modelId, String text) throws Exception {
		// The reader chosen by model id parses the bytes into a document, and the factory of the
		// same id binds it into a model root. Both need register to have run first.
		return MFRegistry.getModelFactory(modelId).bindDocument(MFPlugin.createReader(modelId).read(xml(text)));
	}

	public static String write(IMFRootElement root) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((MFElement) root).write(out, null);
		// The bytes are decoded as UTF-8, the same charset that load encodes with.
		return out.toString("UTF-8");
	}

	/** Creates an element of the type, adds it to the parent and gives it an id, all undoable. */
	public static <T extends IMFElement> T add(Class<T> type, IMFElement parent, String id, RedoUndoOperations ops) {
		IMFRootElement root = parent.getRootElement();
		// The element is created detached from the model, using the type and the root's model id;
		// the cast checks that it is of the requested type.
		T elem = type.cast(new CreateMFOperation(type, root.getModelId()).execute());
		// It is attached under the parent, and the step is recorded in ops.
		Operations.addNode(elem, parent, null, false, ops, root);
		// The id is also set through ops, so undoing the list takes back both the attribute and
		// the element.
		Operations.changeAttributeValue(elem, "id", id, ops, root);
		return elem;
	}
}
