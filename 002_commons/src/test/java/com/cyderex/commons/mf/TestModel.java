/*
 * Defines a two-type model, a Model root holding nested Node elements, and registers it with
 * MFRegistry. The tests can then load, index, query, edit and document it without a running
 * platform. register installs an empty extension registry and creates the plug-in. It then
 * registers namespaces, an operation manager, an empty key set, the id() XPath function, a factory
 * that maps tags, interfaces and classes, and the shared clipboard handler map. Tests put their
 * handlers into HANDLERS after calling register, and Node finds them there by public type.
 */
package com.cyderex.commons.mf;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.internal.mf.MFRootIndex;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.MFUpdater;

import java.util.*;

import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.eclipse.core.runtime.RegistryFactory;
import org.jaxen.XPathFunctionContext;

/**
 * A small model registered with the framework the way a model initializer does it: a root "Model"
 * holding "Node" elements (with ids, names and nested nodes). Runs without the Eclipse platform:
 * the plug-in is created by hand and the extension registry is an empty one.
 */
public final class TestModel {
	public static final String MODEL_ID = "testmodel";

	/**
	 * The constants on each public interface tie the type to the model id and its tag.
	 */
	public interface INode extends IMFElement {
		String MODEL_ID = TestModel.MODEL_ID;
		String QUALIFIED_NAME = "Node";
	}

	public interface IModel extends IMFRootElement {
		String MODEL_ID = TestModel.MODEL_ID;
		String QUALIFIED_NAME = "Model";
	}

	/**
	 * A shared mutable map. The test classes fill it, it is handed to MFRegistry, and
	 * Node.getClipboardHandler reads it directly.
	 */
	public static final Map<Class<? extends IMFElement>, IMFClipboardHandler> HANDLERS = new HashMap<>();
	/**
	 * One XPath cache for every element of the model, reached through getXPathCache.
	 */
	private static final Map<String, XPath> XPATH_CACHE = new HashMap<>();

	public static class Node extends MFElement implements INode {
		public Node(Element elem, String modelId) {
			super(elem, modelId);
		}

		/**
		 * This type is the key into HANDLERS and into the factory's interface maps.
		 */
		public Class<? extends IMFElement> getPublicType() {
			return INode.class;
		}

		protected Map<String, XPath> getXPathCache() {
			return XPATH_CACHE;
		}

		public IMFClipboardHandler getClipboardHandler() {
			// Looks up by public type, so Model (IModel) and Node (INode) get different handlers
			// from one map; a type with no handler gives null.
			return getClipboardHandler(getPublicType());
		}

		public IMFClipboardHandler getClipboardHandler(Class<? extends IMFElement> type) {
			return HANDLERS.get(type);
		}
	}

	/** The root: hands the id and qualified-name indexes the framework asks it for to an MFRootIndex. */
	public static final class Model extends Node implements IModel {
		/**
		 * An index built around this root; it answers every id, name and key lookup below.
		 */
		private final MFRootIndex index = new MFRootIndex(this, TestModel.MODEL_ID);
		private final MFUpdater updater = new MFUpdater(TestModel.MODEL_ID, this);
		/**
		 * Null until a test sets it, as ClipboardPasteTest does before pasting.
		 */
		private IMFIdProvider idProvider;

		public Model(Element elem, String modelId) {
			super(elem, modelId);
		}

		public Class<? extends IMFElement> getPublicType() {
			return IModel.class;
		}

		public MFUpdater getModelUpdater() { return updater; }
		public IMFIdProvider getIdProvider() { return idProvider; }
		public void setIdProvider(IMFIdProvider idProvider) { this.idProvider = idProvider; }
		public IMFElement getElementById(String id) { return index.getElementById(id); }
		public Set<IMFElement> getElementsByQName(String qname) { return index.getElementsByQName(qname); }
		@SuppressWarnings("unchecked")
		public <T extends IMFElement> Set<T> getElementsByQualifiedName(String qname) {
			// An unchecked cast: the caller picks T, and a wrong T fails only when an element is
			// read as T.
			return (Set<T>) getElementsByQName(qname);
		}
		public List<IMFElement> getElementsById(String ids) { return index.getElementsById(ids); }
		public List<IMFElement> getElementsByKey(String name, String value) { return index.getElementsByKey(name, value); }
		public Set<String> getIdsByFinalId(String id) { return index.getIdsByFinalId(id); }
		public Map<String, Set<String>> getIdsByFinalIdMap() { return index.getIdsByFinalIdMap(); }

		/**
		 * Each hook only forwards to the index, so all the bookkeeping lives in MFRootIndex.
		 */
		protected void registerId(Element elem) { index.registerId(elem); }
		protected void unregisterId(Element elem) { index.unregisterId(elem); }
		protected void registerQName(Element elem) { index.registerQName(elem); }
		protected void unregisterQName(Element elem) { index.unregisterQName(elem); }
		protected void registerIds(Element elem) { index.registerIds(elem); }
		protected void unregisterIds(Element elem) { index.unregisterIds(elem); }
		protected void registerQNames(Element elem) { index.registerQNames(elem); }
		protected void unregisterQNames(Element elem) { index.unregisterQNames(elem); }
		protected void registerKeys(Element elem) { index.registerKeys(elem); }
		protected void unregisterKeys(Element elem) { index.unregisterKeys(elem); }
		protected boolean affectKeys(String attributeQName, Element elem) { return index.affectKeys(attributeQName, elem); }
	}

	/**
	 * Guarded by the synchronized register.
	 */
	private static boolean registered;

	/** Registers the model once per JVM (the registry is static). */
	public static synchronized void register() throws Exception {
		// Later calls return at once, so the static registry is set up only once.
		if (registered) return;
		registered = true;
		// An in-memory extension registry with a null strategy and plain objects as tokens, so
		// MFRegistry works outside Eclipse.
		RegistryFactory.setDefaultRegistryProvider(() -> RegistryFactory.createRegistry(null, new Object(), new Object()));
		// Creates the plug-in by hand; the reference is not kept.
		new MFPlugin();
		// Binds the prefix gr to its namespace for this model's XPath.
		MFRegistry.registerNamespaceURIs(MODEL_ID, Collections.singletonMap("gr", "http://www.cyderex.com/2006/WebML/Graph"));
		MFRegistry.registerOperationManager(MODEL_ID, new MFOperationManager());
		// A key set with no key definitions.
		MFRegistry.registerKeySet(MODEL_ID, new XPathKeySet(new ArrayList<>()));
		XPathFunctionContext functions = new XPathFunctionContext();
		// Registered in the default namespace, which lets ModelFrameworkTest write id('n1')/Node.
		functions.registerFunction(null, "id", new MFElement.IdFunction());
		MFRegistry.registerFunctionContext(MODEL_ID, functions);
		QName model = QName.get("Model"), node = QName.get("Node");
		// The tag Model maps to the root class and Node to its class. The interface maps below let
		// the factory go from IModel or INode to a tag and an implementation.
		Map<QName, Class<? extends MFElement>> classes = Map.of(model, Model.class, node, Node.class);
		Map<QName, Class<? extends IMFRootElement>> roots = Map.of(model, Model.class);
		Map<Class<? extends IMFElement>, QName> qNames = Map.of(IModel.class, model, INode.class, node);
		Map<Class<? extends IMFElement>, Class<? extends MFElement>> impls = Map.of(IModel.class, Model.class, INode.class, Node.class);
		MFRegistry.registerModelFactory(MODEL_ID, new MFFactory(IModel.class, classes, roots, new HashMap<>(),
				Collections.singletonList(IModel.class), impls, qNames, new LinkedHashMap<>(), new ArrayList<>(),
				Model.class.getPackage().getName(), MODEL_ID));
		// Node.getClipboardHandler also reads HANDLERS directly.
		MFRegistry.registerClipboardHandlers(MODEL_ID, HANDLERS);
	}
}
