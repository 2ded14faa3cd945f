package com.cyderex.commons.mf;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.MFOperationManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.jaxen.FunctionContext;
import org.jaxen.XPathFunctionContext;

/**
 * Static registry for models.
 */
public class MFRegistry {

    /**
     * Creates a new instance of {@link MFRegistry}
     */
    private MFRegistry() {
        // do nothing
    }

    /**
     * Every map is keyed by model id. Each entry can be registered only once per id until dispose
     * clears it.
     */
    private static final Map<String, MFOperationManager> OP_MANAGERS;
    private static final Map<String, MFFactory> MODEL_FACTORIES;
    private static final Map<String, IMFModelConverter> MODEL_CONVERTERS;
    private static final Map<String, FastDocumentFactory> DOC_FACTORIES;
    private static final Map<String, String> LAST_MODEL_CONVERTER_VERSION;
    private static final Map<String, Map<String, String>> NS_URIS;
    private static final Map<String, XPathFunctionContext> FUNCTION_CONTEXTS;
    private static final Map<String, XPathKeySet> KEY_SETS;
    private static final Map<String, IReferencedProjectsProvider> REFERENCED_PROJECTS_PROVIDERS;
    private static final Map<String, Map<Class<? extends IMFElement>, IMFClipboardHandler>> CLIPBOARD_HANDLERS;
    private static final Map<String, IModelPersister> MODEL_PERSISTERS;
    private static final Map<String, IMFLoadProcessor> LOAD_PROCESSORS;
    private static final Map<String, IMFSaveProcessor> SAVE_PROCESSORS;

    static {
        OP_MANAGERS = Maps.newHashMap();
        MODEL_FACTORIES = Maps.newHashMap();
        MODEL_CONVERTERS = Maps.newHashMap();
        DOC_FACTORIES = Maps.newHashMap();
        LAST_MODEL_CONVERTER_VERSION = Maps.newHashMap();
        NS_URIS = Maps.newHashMap();
        FUNCTION_CONTEXTS = Maps.newHashMap();
        KEY_SETS = Maps.newHashMap();
        REFERENCED_PROJECTS_PROVIDERS = Maps.newHashMap();
        CLIPBOARD_HANDLERS = Maps.newHashMap();
        MODEL_PERSISTERS = Maps.newHashMap();
        LOAD_PROCESSORS = Maps.newHashMap();
        SAVE_PROCESSORS = Maps.newHashMap();
    }

    /**
     * @param modelId
     * 
     * @return operation manager of provided model id
     */
    public static final MFOperationManager getOperationManager(String modelId) {
        // Every getter runs the plugin initializers first, so a lookup sees what they register.
        MFPlugin.getDefault().runInitializers();
        return OP_MANAGERS.get(modelId);
    }

    /**
     * Registers an operation manager for a model id
     * 
     * @param modelId
     * @param opManager
     */
    public static final void registerOperationManager(String modelId, MFOperationManager opManager) {
        // The duplicate check goes through the getter, which runs the initializers first. An
        // initializer that already registered this id therefore makes this call throw.
        if (getOperationManager(modelId) != null) {
            throw new UnsupportedOperationException(
                    "Attempting to register twice the operation "
                            + "manager for the model id: " + modelId);
        }
        OP_MANAGERS.put(modelId, opManager);
    }

    /**
     * @param modelId
     * @return the factory for the provided model id
     */
    public static final MFFactory getModelFactory(String modelId) {
        MFPlugin.getDefault().runInitializers();
        return MODEL_FACTORIES.get(modelId);
    }

    /**
     * Registers a model factory associated with the model id
     * 
     * @param modelId
     * @param factory
     */
    public static final void registerModelFactory(String modelId, MFFactory factory) {
        if (getModelFactory(modelId) != null) {
            throw new UnsupportedOperationException("Attempting to register twice the model "
                    + "factory for the model id: " + modelId);
        }
        MODEL_FACTORIES.put(modelId, factory);
    }

    /**
     * @param modelId
     * @return the model converter for the provided model id
     */
    public static final IMFModelConverter getModelConverter(String modelId) {
        MFPlugin.getDefault().runInitializers();
        return MODEL_CONVERTERS.get(modelId);
    }

    /**
     * @param modelId
     * @return the last version of the provided model id
     */
    public static final String getLastModelConverterVersion(String modelId) {
        // The version is cached per id after the first successful computation. A null is never
        // stored, so a failed computation is retried on the next call.
        String lastVersion = LAST_MODEL_CONVERTER_VERSION.get(modelId);
        if (lastVersion == null) {
            try {
                // A missing converter or a null version both end up wrapped in a RuntimeException
                // that names the model id.
                lastVersion = getModelConverter(modelId).getLastVersion();
                Preconditions.checkNotNull(lastVersion);
                LAST_MODEL_CONVERTER_VERSION.put(modelId, lastVersion);
            } catch (Throwable thr) {
                throw new RuntimeException("Cannot compute the last version of " + modelId, thr);
            }
        }
        return lastVersion;
    }

    /**
     * Registers a new {@link IMFModelConverter} to a model id
     * 
     * @param modelId
     * @param converter
     */
    public static final void registerModelConverter(String modelId, IMFModelConverter converter) {
        if (getModelConverter(modelId) != null) {
            throw new UnsupportedOperationException(
                    "Attempting to register twice the model converter "
                            + "for the model id: " + modelId);
        }
        MODEL_CONVERTERS.put(modelId, converter);
    }

    /**
     * @param modelId
     *
     * @return the name space URIs for provided model id
     */
    public static final Map<String, String> getNamespaceURIs(String modelId) {
        MFPlugin.getDefault().runInitializers();
        return NS_URIS.get(modelId);
    }

    /**
     * @param modelId
     * @return the FastDocumentFactory for provided model id
     */
    public static final FastDocumentFactory getDocumentFactory(String modelId) {
        MFPlugin.getDefault().runInitializers();
        return DOC_FACTORIES.get(modelId);
    }
    /**
     * @param prefix
     * @param modelId
     * @return the name space URI for given document and given prefix
     */
    public static final String getNamespaceURI(String prefix, String modelId) {
        // This throws NullPointerException when no namespace URIs are registered for the id.
        return getNamespaceURIs(modelId).get(prefix);
    }

    /**
     * Registers a name space URI
     * 
     * @param modelId
     * @param nsURIs
     */
    public static final void registerNamespaceURIs(String modelId, Map<String, String> nsURIs) {
        if (getNamespaceURIs(modelId) != null) {
            throw new UnsupportedOperationException("Attempting to register twice the namespace "
                    + "URIs for the model id: " + modelId);
        }
        // The stored map is an unmodifiable view of the caller's map, so the caller's later edits
        // show through. The document factory built below uses only the entries present now.
        NS_URIS.put(modelId, Collections.unmodifiableMap(nsURIs));
        final FastDocumentFactory.Builder builder = new FastDocumentFactory.Builder();
        for (Map.Entry<String, String> entry : nsURIs.entrySet())
        {
           builder.namespace(entry.getKey(), entry.getValue());
        }
        // This is the only place DOC_FACTORIES is filled. A document factory exists exactly for
        // the ids that have namespace URIs.
        DOC_FACTORIES.put(modelId, builder.build());
    }

    /**
     * @param modelId
     * @return the function context for provided model id
     */
    public static final FunctionContext getFunctionContext(String modelId) {
        MFPlugin.getDefault().runInitializers();
        return (FunctionContext) FUNCTION_CONTEXTS.get(modelId);
    }

    /**
     * @param modelId
     * @return the key set for the provided modelId
     */
    public static final XPathKeySet getKeySet(String modelId) {
        MFPlugin.getDefault().runInitializers();
        return KEY_SETS.get(modelId);
    }

    /**
     * @param modelId
     * @return the clipboard handlers for the provided model id
     */
    public static final Map<Class<? extends IMFElement>, IMFClipboardHandler> getClipboardHandlers(
            String modelId) {
        MFPlugin.getDefault().runInitializers();
        return CLIPBOARD_HANDLERS.get(modelId);
    }

    /**
     * @param publicType 
     * @return the clipboard handler for the provided public type
     */
    public static final IMFClipboardHandler getClipboardHandler(
            @Nonnull Class<? extends IMFElement> publicType) {
        String modelId = MFElementHelper.readModelId(publicType);
        // This throws NullPointerException when the type's model id has no handler map. It returns
        // null when the map has no entry for the type.
        return getClipboardHandlers(modelId).get(publicType);
    }

    /**
     * Registers a XPath function context
     * 
     * @param modelId
     * @param funcCtx
     */
    public static final void registerFunctionContext(String modelId, XPathFunctionContext funcCtx) {
        if (getFunctionContext(modelId) != null) {
            throw new UnsupportedOperationException(
                    "Attempting to register twice the XPath function "
                            + "context for the model id: " + modelId);
        }
        FUNCTION_CONTEXTS.put(modelId, funcCtx);
    }

    /**
     * Registers a XPath key set
     * 
     * @param modelId
     * @param keySet
     */
    public static final void registerKeySet(String modelId, XPathKeySet keySet) {
        if (getKeySet(modelId) != null) {
            throw new UnsupportedOperationException("Attempting to register twice the XPath "
                    + "key set for the model id: " + modelId);
        }
        KEY_SETS.put(modelId, keySet);
    }

    /**
     * Registers a clipboard handler
     * 
     * @param modelId
     * @param clipboardHandlers
     */
    public static final void registerClipboardHandlers(String modelId,
            Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers) {
        if (getClipboardHandlers(modelId) != null) {
            throw new UnsupportedOperationException("Attempting to register twice the clipboard "
                    + "handlers for the model id: " + modelId);
        }
        // The null check runs after the duplicate check, so a null map for an id already taken
        // reports the duplicate instead.
        Preconditions.checkNotNull(clipboardHandlers);
        CLIPBOARD_HANDLERS.put(modelId, Collections.unmodifiableMap(clipboardHandlers));
    }

    /**
     * @param modelId
     * @return the referenced projects provider for the provided model id
     */
    public static final IReferencedProjectsProvider getReferencedProjectsProvider(String modelId) {
        MFPlugin.getDefault().runInitializers();
        return REFERENCED_PROJECTS_PROVIDERS.get(modelId);
    }

    /**
     * @return a collection of all the registered referencend projects providers.
     */
    public static final Collection<IReferencedProjectsProvider> getReferencedProjectsProviders() {
        MFPlugin.getDefault().runInitializers();
        // This is a live read-only view, so providers registered later appear in it.
        return Collections.unmodifiableCollection(REFERENCED_PROJECTS_PROVIDERS.values());
    }

    /**
     * Registers a referenced projects provider
     * 
     * @param modelId
     * @param referencedProjectsProvider
     */
    public static final void registerReferencedProjectsProvider(String modelId,
            IReferencedProjectsProvider referencedProjectsProvider) {
        if (getReferencedProjectsProvider(modelId) != null) {
            throw new UnsupportedOperationException("Attempting to register twice the referenced "
                    + "projects provider for the model id: " + modelId);
        }
        REFERENCED_PROJECTS_PROVIDERS.put(modelId, referencedProjectsProvider);
    }

    /**
     * @param modelId
     * @return the model persister for the provided model id
     */
    public static IModelPersister getModelPersister(String modelId) {
        MFPlugin.getDefault().runInitializers();
        return MODEL_PERSISTERS.get(modelId);
    }

    /**
     * Registers a model persister into the model persister registry
     * @param modelPersister
     */
    public static final void registerModelPersister(final IModelPersister modelPersister) {
        // The id comes from the persister itself; a null persister throws NullPointerException
        // here.
        String modelId = modelPersister.getModelId();
        if (getModelPersister(modelId) != null) {
            throw new UnsupportedOperationException(
                    "Attempting to register twice the model reader for the model id: " + modelId);
        }
        MODEL_PERSISTERS.put(modelId, modelPersister);
    }

    /**
     * @return all registered {@link IModelPersister}s in a Set
     */
    public static final Set<IModelPersister> getAllModelPersisters() {
        // Unlike the getters, this does not run the initializers, so it lists only persisters
        // registered so far. The result is a snapshot.
        return Collections.unmodifiableSet(new HashSet<IModelPersister>(MODEL_PERSISTERS.values()));
    }

    /**
     * Retrieves the {@link IMFLoadProcessor} for the provided model id
     * 
     * @param modelId
     * @return the {@link IMFLoadProcessor} for the provided model id
     */
    public static IMFLoadProcessor getLoadProcessor(String modelId) {
        MFPlugin.getDefault().runInitializers();
        return LOAD_PROCESSORS.get(modelId);
    }

    /**
     * Registers a new {@link IMFLoadProcessor} in the registry
     * 
     * @param processor
     */
    public static final void registerLoadProcessor(final IMFLoadProcessor processor) {
        String modelId = processor.getModelId();
        if (getLoadProcessor(modelId) != null) {
            throw new UnsupportedOperationException(
                    "Attempting to register twice the load processor for the model id: " + modelId);
        }
        LOAD_PROCESSORS.put(modelId, processor);
    }

    /**
     * Retrieves the {@link IMFSaveProcessor} for the provided model id
     * 
     * @param modelId
     * @return the {@link IMFSaveProcessor} for the provided model id
     */
    public static IMFSaveProcessor getSaveProcessor(String modelId) {
        MFPlugin.getDefault().runInitializers();
        return SAVE_PROCESSORS.get(modelId);
    }

    /**
     * Registers a new {@link IMFSaveProcessor} in the registry
     * 
     * @param processor
     */
    public static final void registerSaveProcessor(final IMFSaveProcessor processor) {
        String modelId = processor.getModelId();
        if (getSaveProcessor(modelId) != null) {
            throw new UnsupportedOperationException(
                    "Attempting to register twice the save processor for the model id: " + modelId);
        }
        SAVE_PROCESSORS.put(modelId, processor);
    }

    /**
     * Remove all registry's entries
     */
    public static final void dispose() {
        // After this, each id can be registered again.
        OP_MANAGERS.clear();
        MODEL_FACTORIES.clear();
        MODEL_CONVERTERS.clear();
        LAST_MODEL_CONVERTER_VERSION.clear();
        REFERENCED_PROJECTS_PROVIDERS.clear();
        NS_URIS.clear();
        FUNCTION_CONTEXTS.clear();
        KEY_SETS.clear();
        CLIPBOARD_HANDLERS.clear();
        MODEL_PERSISTERS.clear();
        LOAD_PROCESSORS.clear();
        SAVE_PROCESSORS.clear();
    }
}
