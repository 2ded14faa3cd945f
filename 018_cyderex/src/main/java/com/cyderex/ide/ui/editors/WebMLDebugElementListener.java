/*
 * Mirrors web debugger events for one model-driven web project into editor state. On each stack
 * change it compares the new frames with the old ones by id. It tells a shared executing-location
 * manager which locations the thread left or entered. It then refreshes the breakpoint layers of
 * the first open project editor whose file is the thread's model file, on the UI thread. For each
 * debug target it keeps a variable properties provider, created on debug start and dropped on
 * disconnect. The provider turns a variable's model URI into a display label and a model location,
 * using a simplified copy of the project model.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.debug.ModelURI;
import com.cyderex.debug.protocol.VariablePart;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.generator.helpers.IElementRetriever;
import com.cyderex.generator.helpers.MultiFileHelper;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRElementRetriever;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;
import com.cyderex.ide.debug.core.model.IWebDebugElementListener;
import com.cyderex.ide.debug.core.model.WebDebugLocation;
import com.cyderex.ide.debug.core.model.WebDebugTarget;
import com.cyderex.ide.debug.core.model.WebStackFrame;
import com.cyderex.ide.debug.core.model.WebThread;
import com.cyderex.ide.debug.core.model.WebVariable;
import com.cyderex.ide.units.core.IUnitType;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public final class WebMLDebugElementListener implements IWebDebugElementListener {
	/**
	 * One manager shared by all instances. It is fed only by notifyStackFramesChanged and read by
	 * editors through the IMFExecutingDebugLocationManager interface.
	 */
	public static final IMFDebugLocationManager.IMFExecutingDebugLocationManager EXECUTING_DEBUG_LOCATION_MANAGER = new WebMLExecutingDebugLocationManager();

	/**
	 * Start and disconnect lock on this map itself while they replace or drop a target's provider.
	 */
	private final Map<WebDebugTarget, IVariablePropertiesProvider> variablePropertiesProviderByDebugTarget = new HashMap<WebDebugTarget, IVariablePropertiesProvider>();

	public String getModelIdentifier() {
		return "web.debugModel";
	}
	
	@Override
	public void notifyStackFramesChanged(final WebThread webThread,
			final List<WebStackFrame> newStackFrames,
			final List<WebStackFrame> oldStackFrames) {
		// The LinkedHashMap keeps the new frames in stack order. A repeated id in the new list
		// throws, because the comparison below relies on ids being unique.
		final Map<String, WebStackFrame> stackFrameToAdd = new LinkedHashMap<String, WebStackFrame>();
		for (final WebStackFrame stackFrame : newStackFrames) {
			final String id = stackFrame.getId();
			if (stackFrameToAdd.containsKey(id)) {
				throw new RuntimeException(new StringBuilder("Invalid case: Frame id ").append(id).append(" already visited").toString());
			}		
			stackFrameToAdd.put(id, stackFrame);
		}
		// Example: with old frames A,B and new frames B,C, B is removed from the map because it is
		// still on the stack. A's location is removed from the manager, and only C is left to be
		// added below.
		for (final WebStackFrame stackFrame : oldStackFrames) {
			final String id = stackFrame.getId();
			if (stackFrameToAdd.remove(id) != null) {
				// Still on the stack, nothing to add or remove
			} else {
				// Remove id
				EXECUTING_DEBUG_LOCATION_MANAGER.removeExecutingWebDebugLocation(webThread, stackFrame.getWebDebugLocation());
			}
		}
		// Additions run after removals, so a location key freed by a departed frame can be entered
		// again by a new frame of the same thread without tripping the duplicate check in
		// addExecutingWebDebugLocation.
		for (final WebStackFrame stackFrame : stackFrameToAdd.values()) {
			EXECUTING_DEBUG_LOCATION_MANAGER.addExecutingWebDebugLocation(webThread, stackFrame.getWebDebugLocation());
		}
		
		// If project editor is open refresh
		final List<IEditorReference> editors = MFUIPlugin.getEditors();
		// Only editors whose id is the WebProjectEditor class name and whose input file equals the
		// thread's model file are refreshed. The loop stops at the first match.
		for (final IEditorReference ref : editors) {
			final String id = ref.getId();
			if (!WebProjectEditor.class.getName().equals(id)) {
				continue;
			}
			IEditorInput input = null;
			// An input that cannot be restored is treated like a non-file input, so that editor is
			// skipped.
			try {
				input = ref.getEditorInput();
			} catch (final PartInitException e) {
				input = null;
			}
			if (!(input instanceof IFileEditorInput)) {
				continue;
			}
			final IFileEditorInput fileEditorInput = (IFileEditorInput) input;
			final IFile file = fileEditorInput.getFile();
			if (file == null || !file.equals(webThread.getModelFile())) {
				continue;
			}
			
			// Display.getCurrent is non-null only when already on a UI thread; otherwise the
			// workbench display is used. syncExec blocks until the refresh has run.
			Display display = Display.getCurrent();
			if (display == null) {
				display = PlatformUI.getWorkbench().getDisplay();
			}
			// The one-element array carries a failure out of the runnable. Checked throwables are
			// wrapped, so the calling thread can rethrow them unchecked after syncExec returns.
			final RuntimeException[] errors = new RuntimeException[1];
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						// Passing false asks for the editor without restoring it. The cast assumes
						// the project editor is an MFMultiEditor.
						final MFMultiEditor activeEditor = (MFMultiEditor) ref.getEditor(false);
						activeEditor.refreshBreakpointsLayersVisibility();
					} catch (final RuntimeException exception) {
						errors[0] = exception;
					} catch (final Throwable exception) {
						errors[0] = new RuntimeException(exception);
					}
				}
			});
			if (errors[0] != null) {
				throw errors[0];
			}
			break;
		}

	}
	
	/**
	 * Variable lifecycle events need no action here; this listener only tracks frames and
	 * per-target providers.
	 */
	@Override
	public void notifyBornVariables(final WebStackFrame webStackFrame,
			final List<WebVariable> newVariables, final List<WebVariable> oldVariables) {
	}
	
	@Override
	public void notifyDiedVariables(final WebStackFrame webStackFrame,
			final List<WebVariable> newVariables, final List<WebVariable> oldVariables) {
	}
	
	@Override
	public void notifyChangedVariables(final WebStackFrame webStackFrame,
			final List<WebVariable> newVariables, final List<WebVariable> oldVariables) {
	}
	
	@Override
	public void notifyDebugStarted(final WebDebugTarget webDebugTarget) {
		// A null target is only logged, and no provider is created.
		if (webDebugTarget == null) {
			Logs.logWarning(new NullPointerException(), null, null);
			return;
		}
		
		synchronized (this.variablePropertiesProviderByDebugTarget) {
			IVariablePropertiesProvider variablePropertiesProvider = this.variablePropertiesProviderByDebugTarget.get(webDebugTarget);
			// A second start for the same target is logged. The old provider is then replaced by a
			// fresh one built from the current model.
			if (variablePropertiesProvider != null) {
				final String msg = new StringBuilder(IWebDebugElementListener.IVariablePropertiesProvider.class.getSimpleName()).append(" already exits for ").append(webDebugTarget).toString();
				Logs.logWarning(new Exception(msg), null, null);
			}
			variablePropertiesProvider = new VariablePropertiesProvider(webDebugTarget);
			this.variablePropertiesProviderByDebugTarget.put(webDebugTarget, variablePropertiesProvider);
		}
	}
	
	@Override
	public void notifyDebugDisconnected(final WebDebugTarget webDebugTarget) {
		if (webDebugTarget == null) {
			Logs.logWarning(new NullPointerException(), null, null);
			return;
		}
		
		synchronized (this.variablePropertiesProviderByDebugTarget) {
			// After removal, getVariablePropertiesProvider returns null for this target.
			this.variablePropertiesProviderByDebugTarget.remove(webDebugTarget);
		}
		
	}
	
	/**
	 * Tracks which threads are executing at each location key, built as file$location$type$step. A
	 * key is in webDebugLocationByKey exactly while its thread set is non-empty. The per-file
	 * location sets are derived from the keys still present.
	 */
	private static final class WebMLExecutingDebugLocationManager implements IMFDebugLocationManager.IMFExecutingDebugLocationManager {

		/**
		 * Holds the location most recently registered under each key; another thread joining an
		 * existing key overwrites it.
		 */
		private final Map<String, WebDebugLocation> webDebugLocationByKey = Maps.newHashMap();
		private final Map<String, Set<String>> universalThreadIdsByKey = Maps.newHashMap();

		/**
		 * Maps each model file to the location strings that at least one tracked key still uses.
		 */
		private final Map<IFile, Collection<String>> modelLocationsByFile = Maps.newHashMap();

		@Override
		public boolean isEmpty() {
			return this.webDebugLocationByKey.isEmpty();
		}

		@Override		
		public Collection<String> getModelExecutingLocationsByFile(final IFile modelFile) {
			// A null or unknown file gives an empty set. Otherwise the internal set itself is
			// returned, not a copy.
			final Collection<String> locations = modelFile != null ? this.modelLocationsByFile.get(modelFile) : null;
			if (locations == null) {
				return Collections.emptySet();
			}
			return locations;
		}
		
		@Override		
		public Object getWebDebugLocation(final IFile modelFile,
				final String location, final String typeName,
				final String stepName) {
			// The key is built the same way as in computeKey(WebDebugLocation), so typeName and
			// stepName must match the name() strings of the location's type and step for the
			// lookup to hit.
			final String key = computeKey(modelFile, location, typeName, stepName);
			return this.webDebugLocationByKey.get(key);
		}

		@Override
		public synchronized void addExecutingWebDebugLocation(
				final Object thread, final Object webLocation) {
			final WebDebugLocation webDebugLocation = (WebDebugLocation) webLocation;
			// Locations without a type or step have no key and are ignored; computeKey would
			// dereference both.
			if (webDebugLocation.type == null || webDebugLocation.step == null) {
				// Not an actual location
				return;
			}
			if (!(thread instanceof WebThread)) {
				// Not a real thread
				return;
			}
			
			final WebThread webThread = (WebThread) thread;
			final String universalThreadId = webThread.getUniveraslId();
			
			final String key = computeKey(webDebugLocation);
			Set<String> universalThreadIds = this.universalThreadIdsByKey.get(key);
			if (universalThreadIds == null) {
				universalThreadIds = new HashSet<String>();
				this.universalThreadIdsByKey.put(key, universalThreadIds);
			}
			// The same thread entering a key twice without leaving throws. A different thread at
			// the same key just joins the set.
			if (!universalThreadIds.contains(universalThreadId)) {
				universalThreadIds.add(universalThreadId);
				this.webDebugLocationByKey.put(key, webDebugLocation);
				
				// Update modelLocationsByFile
				registerModelLocation(webDebugLocation);
			} else {
				throw new RuntimeException(new StringBuilder("Invalid case: ThreadId=").append(universalThreadId).append(" Location=").append(key).toString());
			}			
			
		}

		/**
		 * A null file or an empty location string is skipped, so such a location is tracked by key
		 * but never listed for a file.
		 */
		private void registerModelLocation(WebDebugLocation webDebugLocation) {
			if (webDebugLocation == null) return;
			final IFile modelFile = webDebugLocation.modelFile;
			if (modelFile == null) return;
			
			final String loc = webDebugLocation.location;
			if (Strings.isNullOrEmpty(loc)) return;
			
			Collection<String> locs = this.modelLocationsByFile.get(modelFile);
			if (locs == null) {
				locs = Sets.newHashSet();
				this.modelLocationsByFile.put(modelFile, locs);
			}
			locs.add(loc);
		}

		@Override
		public synchronized void removeExecutingWebDebugLocation(
				final Object thread, final Object webLocation) {
			final WebDebugLocation webDebugLocation = (WebDebugLocation) webLocation;
			if (webDebugLocation.type == null || webDebugLocation.step == null) {
				// Not an actual location
				return;
			}
			if (!(thread instanceof WebThread)) {
				// Not a real thread
				return;
			}	
			
			final WebThread webThread = (WebThread) thread;
			final String universalThreadId = webThread.getUniveraslId();
			
			final String key = computeKey(webDebugLocation);
			final Set<String> universalThreadIds = this.universalThreadIdsByKey.get(key);
			// Removing a thread that is not recorded at this key throws. The key itself is dropped
			// only when its last thread leaves.
			if (universalThreadIds != null && universalThreadIds.contains(universalThreadId)) {
				universalThreadIds.remove(universalThreadId);
				if (universalThreadIds.isEmpty()) {
					this.universalThreadIdsByKey.remove(key);
					this.webDebugLocationByKey.remove(key);
					// Update modelLocationsByFile
					unregisterModelLocation(webDebugLocation);
				}
			} else {
				throw new RuntimeException(new StringBuilder("Invalid case: ThreadId=").append(universalThreadId).append(" Location=").append(key).toString());
			}
			
		}

		private void unregisterModelLocation(WebDebugLocation webDebugLocation) {
			if (webDebugLocation == null) return;
			final IFile modelFile = webDebugLocation.modelFile;
			if (modelFile == null) return;
			
			final String loc = webDebugLocation.location;
			if (Strings.isNullOrEmpty(loc)) return;
			
			Collection<String> locs = this.modelLocationsByFile.get(modelFile);
			if (locs == null) {
				return;
			}
			// This runs after the key was removed, so the scan only sees other keys, which differ
			// in type or step. Example: with F$loc$T$S1 and F$loc$T$S2 tracked, removing the first
			// leaves "loc" listed for F because the second still matches.
			for (final WebDebugLocation other : this.webDebugLocationByKey.values()) {
				if (modelFile.equals(other.modelFile) && loc.equals(other.location)) {
					return;
				}
			}
			locs.remove(loc);
			if (locs.isEmpty()) {
				this.modelLocationsByFile.remove(modelFile);
			}
		}
		
		/**
		 * Null parts become the text "null"; the file part comes from IFile.toString.
		 */
		private static final String computeKey(final IFile modelFile, final String location, final String typeName, final String stepName) {
			return modelFile + "$" + location + "$" + typeName + "$" + stepName;
		}

		private static final String computeKey(final WebDebugLocation webDebugLocation) {
			return computeKey(webDebugLocation.modelFile, webDebugLocation.location, webDebugLocation.type.name(), webDebugLocation.step.name());
		}

	}

	@Override
	public String computeVariableName(final VariablePart variablePart, final IVariablePropertiesProvider variablePropertiesProvider) {
		// Falls back to the raw variable name when the provider gives no label or anything throws.
		// A null provider also ends in the catch, where it is logged.
		final String name0 =  variablePart.getName();
		try {
			final ModelURI modelURI = variablePart.getModel();
			final String label = variablePropertiesProvider.getVariableName(modelURI);
			if (label == null) {
				return name0;
			}
			return label;
		} catch (Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
			return name0;
		}
	}
	
	@Override
	public String computeVariableModelLocation(final VariablePart variablePart, final IVariablePropertiesProvider variablePropertiesProvider) {
		// Any failure, including a null provider, is logged and yields null, the same as having no
		// location.
		try {
			final ModelURI modelURI = variablePart.getModel();
			final String modelLocation = variablePropertiesProvider.getVariableModelLocation(modelURI);
			if (modelLocation == null) {
				return null;
			}
			return modelLocation;
		} catch (Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
			return null;
		}
	}
	
	@Override
	public IVariablePropertiesProvider getVariablePropertiesProvider(
			final WebDebugTarget webDebugTarget) {
		// Returns null for a target that was never started or is already disconnected.
		return this.variablePropertiesProviderByDebugTarget.get(webDebugTarget);
	}
	
	/**
	 * Built once per debug target. The constructor copies and simplifies the model's ids; label
	 * and location maps for each unit are then filled lazily on first lookup.
	 */
	static final class VariablePropertiesProvider implements IVariablePropertiesProvider {
		
		private final WebDebugTarget fWebDebugTarget;
		
		/**
		 * Filled by simplifyIds. It is looked up both by the unit id taken from an inparam URI and
		 * by the element retriever in updateParameterMaps.
		 */
		final Map<String, Element> simplifiedElements = new HashMap<String, Element>();

		/**
		 * Converts identifiers seen by the debugger into the ids used in model locations. It is
		 * empty when the model could not be loaded.
		 */
		private final Map<String, String> idConversionMap;

		private final Map<String, Map<String, String>> labelsMap = new HashMap<String, Map<String,String>>();
		private final Map<String, Map<String, String>> locationsMap = new HashMap<String, Map<String,String>>();
		
		public VariablePropertiesProvider(final WebDebugTarget webDebugTarget) {
			this.fWebDebugTarget = webDebugTarget;
			
			final IFile modelFile = this.fWebDebugTarget.getModelFile();
			// Without a model, both maps stay empty. Later inparam lookups then fail in
			// updateParameterMaps, and the public getters catch that and return null.
			final IMFRootElement mfRootElement = MFPlugin.getDefault().getModel(modelFile);
			if (mfRootElement == null) {
				Logs.logWarning(new Exception(new StringBuilder("Model not available for file ").append(modelFile).toString()), null, null);
				this.idConversionMap = Collections.emptyMap();
				return;
			}
			// createCopy is deep, so simplifyIds rewrites the copy and never the live model. The
			// copy is then given its own document as its root element.
			final Element projectElement = ((MFElement)mfRootElement).getDOMElement().createCopy();
			DocumentFactory.getInstance().createDocument().add(projectElement);

			final MultiFileHelper multiFileHelper = new MultiFileHelper(projectElement);
			multiFileHelper.simplifyIds(projectElement, this.simplifiedElements);
			final Map<String, String> idConversionMap = multiFileHelper.getIdConversionMap();
			this.idConversionMap = Collections.unmodifiableMap(idConversionMap);
		}

		@Override
		public String getVariableName(final ModelURI modelURI) {
			try {
				if (modelURI == null) {
					return null;
				}
				final String scheme = modelURI.getScheme();
				final String identifier = modelURI.getIdentifier();
				// Only input parameters get a label; every other scheme returns null, so the
				// caller shows the raw name.
				if ("inparam".equals(scheme)) {
					// Unit input parameter: identifier is "unitSimpleId/parameterName"
					return getInputParameterLabel(identifier);
				} else if ("id".equals(scheme)) {
					// Element id: no label available
				}
				return null;
			} catch (Throwable exception) {
				// Show nothing
				final String msg = Throwables.getStackTraceAsString(exception);
				WebDebugCoreDebug.WEB_VARIABLES.debug(msg);
				return null;
			}
		}

		@Override
		public String getVariableModelLocation(final ModelURI modelURI) {
			try {
				if (modelURI == null) {
					return null;
				}
				final String scheme = modelURI.getScheme();
				final String identifier = modelURI.getIdentifier();
				if ("inparam".equals(scheme)) {
					// Unit input parameter: identifier is "unitSimpleId/parameterName"
					return getInputParameterModelLocation(identifier);
				} else if ("id".equals(scheme)) {
					// Element id
					return getDefaultModelLocation(identifier);
				}
				return null;
			} catch (Throwable exception) {
				// Show nothing
				final String msg = Throwables.getStackTraceAsString(exception);
				WebDebugCoreDebug.WEB_VARIABLES.debug(msg);
				return null;
			}
		}

		private String getDefaultModelLocation(final String identifier) {
			// defaultIfEmpty keeps the identifier when there is no conversion. Example: "x" mapped
			// to "y" gives id('y'), an unmapped "x" gives id('x'), and a null or empty identifier
			// gives null.
			final String ref = org.apache.commons.lang.StringUtils.defaultIfEmpty(this.idConversionMap.get(identifier), identifier);
			if (Strings.isNullOrEmpty(ref)) {
				return null;
			}
			return new StringBuilder("id('").append(ref).append("')").toString();
		}
		
		private final String getInputParameterLabel(final String identifier) throws Throwable {
			// Splits the identifier around its '/' into a unit id and a parameter name. If either
			// part is empty, no label is given.
			final String paramNameToFind = Strings.nullToEmpty(Strings2.substringAfterLast(identifier, "/"));
			final String unitSimpleId = Strings.nullToEmpty(Strings2.substringBeforeLast(identifier, "/"));
			if (Strings.isNullOrEmpty(unitSimpleId) || Strings.isNullOrEmpty(paramNameToFind)) {
				return null;
			}

			// See if is in cache
			Map<String, String> paramName2labelMap = this.labelsMap.get(unitSimpleId);
			// The first lookup for a unit builds both of its maps. They are stored before being
			// filled, so a failed build leaves them partly filled and is not retried.
			if (paramName2labelMap == null) {
				updateParameterMaps(unitSimpleId, paramNameToFind);
			}
			paramName2labelMap = this.labelsMap.get(unitSimpleId);
			final String label = paramName2labelMap.get(paramNameToFind);
			// A missing label throws IllegalStateException, which getVariableName turns into null.
			// Example: label "Customer" for parameter "cust" gives "Customer [cust]".
			Preconditions.checkState(!Strings.isNullOrEmpty(label), "Label not found for %s", paramNameToFind);
			return new StringBuilder(label).append(" [").append(paramNameToFind).append("]").toString();
		}

		private final String getInputParameterModelLocation(final String identifier) throws Throwable {
			final String paramNameToFind = Strings.nullToEmpty(Strings2.substringAfterLast(identifier, "/"));
			final String unitSimpleId = Strings.nullToEmpty(Strings2.substringBeforeLast(identifier, "/"));
			if (Strings.isNullOrEmpty(unitSimpleId) || Strings.isNullOrEmpty(paramNameToFind)) {
				return null;
			}

			// See if is in cache
			Map<String, String> paramName2locationMap = this.locationsMap.get(unitSimpleId);
			if (paramName2locationMap == null) {
				updateParameterMaps(unitSimpleId, paramNameToFind);
			}
			paramName2locationMap = this.locationsMap.get(unitSimpleId);
			// Null when the parameter had no refId or was not listed.
			return paramName2locationMap.get(paramNameToFind);
		}

		private final void updateParameterMaps(final String unitSimpleId, final String paramNameToFind) throws Throwable {
			// Create caches
			Map<String, String> paramName2labelMap = new HashMap<String, String>();
			this.labelsMap.put(unitSimpleId, paramName2labelMap);
			Map<String, String> paramName2locationMap = new HashMap<String, String>();
			this.locationsMap.put(unitSimpleId, paramName2locationMap);
			
			final IFile modelFile = this.fWebDebugTarget.getModelFile();
			// This is the file-system path of the model file; its parent directory is passed to
			// LinkHelper as the project directory.
			final File modelFolder = modelFile.getLocation().toFile();
			final File projectDir = modelFolder.getParentFile();
			
			final String projectDirPath = projectDir.getAbsolutePath();

			final IMFRootElement rootElement = MFPlugin.getDefault().getModel(modelFile);
			final IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(rootElement);

			final Element unit = this.simplifiedElements.get(unitSimpleId);
			// The unit element's qualified name resolves its unit type among the model's
			// referenced projects.
			final IUnitType targetUnitType = (IUnitType) UnitHelper.getTypeByName(unit.getQualifiedName(), referencedProjects);
			final String unitId = unit.valueOf("@id");
			// Ids are resolved against the simplified copy, so they agree with the ids the
			// debugger reports.
			final IElementRetriever elementRetriever = new WRElementRetriever(null) {
				@Override
				public Element getById(final String id) {
					return VariablePropertiesProvider.this.simplifiedElements.get(id);
				}
			};
			final Element inputParameters = LinkHelper.getUnitInputParameters(unit, unitId, targetUnitType, elementRetriever, referencedProjects, projectDirPath);
			// Parameters with hideCoupling="true" are left out, so looking up their label later
			// throws and yields null.
			final List<?> parameters = inputParameters.selectNodes("InputParameters/InputParameter[string(@hideCoupling) != 'true']");
			if (parameters == null || parameters.isEmpty()) {
				return;
			}
			for (final Object obj : parameters) {
				if (obj instanceof Element) {
					final Element parameter = (Element) obj;
					final String paramName = parameter.attributeValue("name");

					final String paramLabel = parameter.attributeValue("label");
					paramName2labelMap.put(paramName, paramLabel);
					
					// refId is stored in the same id('...') form that the id scheme produces.
					String refId = parameter.attributeValue("refId");
					if (!Strings.isNullOrEmpty(refId)) {
						refId = getDefaultModelLocation(refId);
						paramName2locationMap.put(paramName, refId);
					}
				}
			}
		}
		
	}
}
