/*
 * Holds the choices and derived results of a wizard that imports selected model elements from one
 * Eclipse project into another. Setting the source project, target project, target id or selection
 * invalidates what depends on it: the context may be disposed, and the cached missing-element
 * results are marked stale. The context and the missing-element collections are built lazily, on
 * first access through their getters, from the current projects, properties, id prefix and
 * selection. The chosen collections and the target map start as copies of what was found missing,
 * and callers then edit them through live getters. registerCouplings finally sends the resulting
 * element-to-target pairs to the context.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.collections.SortedProperties;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IGenericModule;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IWebServiceProvider;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ImportProjectFragmentsWizardResult {
	private IProject sourceProject;

	private IProject targetProject;

	/**
	 * Import properties loaded from the target project; used to derive the id prefix and handed to
	 * each new context.
	 */
	private SortedProperties props;

	/**
	 * Pushed into the context whenever it changes or a context is created, so the two stay in
	 * step.
	 */
	private String idPrefix;

	/**
	 * Created lazily by getImportProjectFragmentsContext and discarded by disposeContext whenever
	 * either project changes.
	 */
	private ImportProjectFragmentsContext importProjectFragmentsContext;

	private String targetId;

	private String targetQualifiedName;

	private Collection<IMFElement> sourceElementsToImport;

	private final Collection<ImportProjectFragmentsHelper.RequiredId> requiredElementsAlreadyExisting = new HashSet<ImportProjectFragmentsHelper.RequiredId>();

	private final Collection<IMFElement> missingRequiredOtherElements = new HashSet<IMFElement>();

	private final Set<IGenericModule> missingRequiredModules = new HashSet<IGenericModule>();

	private final Collection<ISubType> missingRequiredSubTypes = new HashSet<ISubType>();

	private final Collection<IContextParameter> missingRequiredContextParameters = new HashSet<IContextParameter>();

	private final Collection<IDatabase> missingRequiredDatabases = new HashSet<IDatabase>();

	private final Collection<ISMTPServer> missingRequiredSMTPServers = new HashSet<ISMTPServer>();

	private final Collection<IWebServiceProvider> missingRequiredWebProviders = new HashSet<IWebServiceProvider>();

	/**
	 * Filled by the helper; each entry is later passed as key, first and second to the
	 * three-argument registerCoupling.
	 */
	private final Map<String, UnmodifiablePair<String, String>> missingDataModelElements = new HashMap<String, UnmodifiablePair<String, String>>();

	/**
	 * Maps a missing element to the target id it will be coupled to; the compute step puts each
	 * missing module here with the context's default id, and the getter exposes this live map so
	 * callers can change the targets.
	 */
	private final Map<IMFElement, String> targetMissingRequiredOtherElementsMap = new HashMap<IMFElement, String>();

	/**
	 * Chosen sets start as full copies of the matching missing sets after each computation;
	 * callers edit them through their getters to drop items from the import.
	 */
	private final Collection<ISubType> chosenMissingRequiredSubTypes = new HashSet<ISubType>();

	private final Collection<IContextParameter> chosenMissingRequiredContextParameters = new HashSet<IContextParameter>();

	private final Collection<IDatabase> chosenMissingRequiredDatabases = new HashSet<IDatabase>();

	private final Collection<ISMTPServer> chosenMissingRequiredSMTPServers = new HashSet<ISMTPServer>();

	private final Collection<IWebServiceProvider> chosenMissingRequiredWebProviders = new HashSet<IWebServiceProvider>();

	/**
	 * False means the missing collections are stale; checkMissingRequiredElements recomputes them
	 * on the next getter call.
	 */
	private boolean missingRequiredElementsComputed = false;

	/**
	 * Set once updateMissingRequiredProjectsAndBundles has run for the current context; reset only
	 * when a new context is created.
	 */
	private boolean updatedMissingRequiredProjectsAndBundles = false;

	private final boolean calledByContextualMenu;

	public ImportProjectFragmentsWizardResult(boolean calledByContextualMenu) {
		this.calledByContextualMenu = calledByContextualMenu;
	}

	public final boolean calledByContextualMenu() {
		return calledByContextualMenu;
	}

	public final void setSourceProject(IProject sourceProject) {
		// Returning on an equal project keeps the existing context and selection; a real change
		// throws them away.
		if (ObjectUtils.equals(this.sourceProject, sourceProject))
			return;
		disposeContext();
		// The selection and the cached results also come from the old source project.
		sourceElementsToImport = null;
		missingRequiredElementsComputed = false;
		this.sourceProject = sourceProject;
		Assert.isNotNull(sourceProject);
		Assert.isTrue(sourceProject.exists() && sourceProject.isAccessible());
	}

	public final IProject getSourceProject() {
		return sourceProject;
	}

	/**
	 * Call after setSourceProject, because the id prefix is computed from the import properties
	 * and the source project; returns that prefix, or the current one unchanged when the project
	 * is the same.
	 */
	public final String setTargetProject(IProject targetProject) {
		if (ObjectUtils.equals(this.targetProject, targetProject))
			return getIdPrefix();
		disposeContext();
		// The target id and selection are cleared together, so both must be chosen again for the
		// new target.
		clearTargetId();
		this.targetProject = targetProject;
		Assert.isNotNull(targetProject);
		Assert.isTrue(targetProject.exists() && targetProject.isAccessible());
		props = ProjectImportPropertiesHelper.loadProjectImportProperties(targetProject);
		setIdPrefix(ProjectImportPropertiesHelper.getIdCandidatePrefix(props, sourceProject));
		return getIdPrefix();
	}

	public final IProject getTargetProject() {
		return targetProject;
	}

	public final void setIdPrefix(String idPrefix) {
		if (ObjectUtils.equals(this.idPrefix, idPrefix))
			return;
		this.idPrefix = idPrefix;
		// With no context yet the prefix is only stored; doCreateImportProjectFragmentsContext
		// applies it later.
		if (importProjectFragmentsContext != null)
			importProjectFragmentsContext.setIdPrefix(getIdPrefix());
	}

	public final String getIdPrefix() {
		return idPrefix;
	}

	public void clearProjects() {
		sourceProject = null;
		disposeContext();
		targetProject = null;
		props = null;
		idPrefix = null;
		clearTargetId();
	}

	/**
	 * Overridable hook; the default builds the context without a progress monitor.
	 */
	protected void createImportProjectFragmentsContext() throws MFException, CoreException {
		doCreateImportProjectFragmentsContext(null);
	}

	protected final void doCreateImportProjectFragmentsContext(IProgressMonitor monitor) throws MFException,
			CoreException {
		// Precondition: no context exists; the getter only calls this when the field is null, and
		// disposeContext clears it.
		Assert.isTrue(importProjectFragmentsContext == null,
				new StringBuilder(String.valueOf(ImportProjectFragmentsContext.class.getSimpleName())).append(" already exists")
						.toString());
		// Both flags are reset because results computed against a former context no longer apply.
		missingRequiredElementsComputed = false;
		updatedMissingRequiredProjectsAndBundles = false;
		// Uses the current source, target and properties, so both projects must be set before the
		// first access.
		importProjectFragmentsContext = new ImportProjectFragmentsContext(getSourceProject(), getTargetProject(), props,
				monitor);
		importProjectFragmentsContext.setIdPrefix(getIdPrefix());
	}

	public final ImportProjectFragmentsContext getImportProjectFragmentsContext() throws MFException, CoreException {
		if (importProjectFragmentsContext == null)
			createImportProjectFragmentsContext();
		return importProjectFragmentsContext;
	}

	public void setTargetId(String targetId, String targetQualifiedName) throws MFException, CoreException {
		if (ObjectUtils.equals(this.targetId, targetId) && ObjectUtils.equals(this.targetQualifiedName, targetQualifiedName))
			return;
		// A new target id invalidates the missing-element results but keeps the context and
		// selection.
		missingRequiredElementsComputed = false;
		this.targetId = targetId;
		this.targetQualifiedName = targetQualifiedName;
		Assert.isTrue(!StringUtils.isBlank(targetId));
		Assert.isTrue(!StringUtils.isBlank(targetQualifiedName));
	}

	public String getTargetId() {
		return targetId;
	}

	public String getTargetQualifiedName() {
		return targetQualifiedName;
	}

	public void clearTargetId() {
		targetId = null;
		targetQualifiedName = null;
		sourceElementsToImport = null;
		missingRequiredElementsComputed = false;
	}

	public void setSourceElementsToImport(Collection<IMFElement> sourceElementsToImport) {
		if (ObjectUtils.equals(this.sourceElementsToImport, sourceElementsToImport))
			return;
		missingRequiredElementsComputed = false;
		Assert.isTrue(sourceElementsToImport != null);
		// Stored as a read-only view; the caller's collection is not copied, so later changes to
		// it show through.
		this.sourceElementsToImport = Collections.unmodifiableCollection(sourceElementsToImport);
	}

	public Collection<IMFElement> getSourceElementsToImport() {
		return sourceElementsToImport;
	}

	private final void checkMissingRequiredElements() throws MFException, CoreException {
		// Nothing is computed while no selection exists; the getters then return the current,
		// possibly empty, collections.
		if (!missingRequiredElementsComputed && sourceElementsToImport != null)
			try {
				computeMissingRequiredElements();
			} finally {
				// The flag is set in finally, so a failed computation is not retried on the next
				// getter call; it waits for an invalidating setter.
				missingRequiredElementsComputed = true;
			}
	}

	protected void computeMissingRequiredElements() throws MFException, CoreException {
		doComputeMissingRequiredElements();
	}

	/**
	 * Resets the results and choices, lets the helper fill the missing collections, then derives
	 * the module subset and seeds the choices with everything found.
	 */
	protected final void doComputeMissingRequiredElements() throws MFException, CoreException {
		requiredElementsAlreadyExisting.clear();
		missingRequiredOtherElements.clear();
		// Only entries for previously found modules are removed from the target map, so entries
		// callers added for other elements survive a recomputation.
		for (IGenericModule oldMissingRequiredModule : this.missingRequiredModules)
			getTargetMissingRequiredOtherElementsMap().remove(oldMissingRequiredModule);
		this.missingRequiredModules.clear();
		this.missingDataModelElements.clear();
		missingRequiredSubTypes.clear();
		missingRequiredContextParameters.clear();
		missingRequiredDatabases.clear();
		missingRequiredSMTPServers.clear();
		missingRequiredWebProviders.clear();
		chosenMissingRequiredSubTypes.clear();
		chosenMissingRequiredContextParameters.clear();
		chosenMissingRequiredDatabases.clear();
		chosenMissingRequiredSMTPServers.clear();
		chosenMissingRequiredWebProviders.clear();
		// The context getter may create the context here, on first use.
		ImportProjectFragmentsHelper.computeMissingRequiredElements(this.sourceElementsToImport,
				this.requiredElementsAlreadyExisting, this.missingRequiredOtherElements, this.missingRequiredSubTypes,
				this.missingRequiredContextParameters, this.missingRequiredDatabases, this.missingRequiredSMTPServers,
				this.missingRequiredWebProviders, this.missingDataModelElements, getImportProjectFragmentsContext());
		// Example: if the helper reports a module M and some non-module element E as other missing
		// elements, only M is an IGenericModule, so the module set becomes {M} and the map gains M
		// mapped to the default target id.
		for (IMFElement missingRequiredOtherElement : this.missingRequiredOtherElements) {
			if (missingRequiredOtherElement instanceof IGenericModule)
				this.missingRequiredModules.add((IGenericModule) missingRequiredOtherElement);
		}
		Set<IGenericModule> missingRequiredModules = this.missingRequiredModules;
		String defaultMissingModulesTargetId = getImportProjectFragmentsContext().candidatedNewDefaultMissingModulesTargetId;
		for (IGenericModule missingRequiredModule : missingRequiredModules)
			getTargetMissingRequiredOtherElementsMap().put(missingRequiredModule, defaultMissingModulesTargetId);
		// By default every missing item of these five kinds is chosen for import.
		chosenMissingRequiredSubTypes.addAll(missingRequiredSubTypes);
		chosenMissingRequiredContextParameters.addAll(missingRequiredContextParameters);
		chosenMissingRequiredDatabases.addAll(missingRequiredDatabases);
		chosenMissingRequiredSMTPServers.addAll(missingRequiredSMTPServers);
		chosenMissingRequiredWebProviders.addAll(missingRequiredWebProviders);
	}

	public final boolean isMissingRequiredElementsComputed() {
		return missingRequiredElementsComputed;
	}

	/**
	 * Each of these getters triggers the lazy computation and returns a read-only view of the live
	 * collection.
	 */
	public final Set<IGenericModule> getMissingRequiredModules() throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableSet(this.missingRequiredModules);
	}

	public final Collection<ImportProjectFragmentsHelper.RequiredId> getRequiredElementsAlreadyExisting()
			throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(this.requiredElementsAlreadyExisting);
	}

	public final Collection<IMFElement> getMissingRequiredOtherElements() throws MFException,
			CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(this.missingRequiredOtherElements);
	}

	public Collection<ISubType> getMissingRequiredSubTypes() throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(this.missingRequiredSubTypes);
	}

	public Collection<IContextParameter> getMissingRequiredContextParameters() throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(this.missingRequiredContextParameters);
	}

	public Collection<IDatabase> getMissingRequiredDatabases() throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(this.missingRequiredDatabases);
	}

	public Collection<ISMTPServer> getMissingRequiredSMTPServers() throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(this.missingRequiredSMTPServers);
	}

	public Collection<IWebServiceProvider> getMissingRequiredWebProviders() throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(this.missingRequiredWebProviders);
	}

	public Map<String, UnmodifiablePair<String, String>> getMissingDataModelElements() throws MFException,
			CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableMap(this.missingDataModelElements);
	}

	public boolean hasMissingRequiredModules() throws MFException, CoreException {
		return !getMissingRequiredModules().isEmpty();
	}

	/**
	 * Unlike the missing getters, this and the chosen getters return the live, modifiable
	 * collections without triggering computation.
	 */
	public Map<IMFElement, String> getTargetMissingRequiredOtherElementsMap() {
		return targetMissingRequiredOtherElementsMap;
	}

	public Collection<ISubType> getChosenMissingRequiredSubTypes() {
		return chosenMissingRequiredSubTypes;
	}

	public Collection<IContextParameter> getChosenMissingRequiredContextParameters() {
		return chosenMissingRequiredContextParameters;
	}

	public Collection<IDatabase> getChosenMissingRequiredDatabases() {
		return chosenMissingRequiredDatabases;
	}

	public Collection<ISMTPServer> getChosenMissingRequiredSMTPServers() {
		return chosenMissingRequiredSMTPServers;
	}

	public Collection<IWebServiceProvider> getChosenMissingRequiredWebProviders() {
		return chosenMissingRequiredWebProviders;
	}

	/**
	 * Union of the selection, the mapped other elements and the five chosen sets; the HashSet
	 * collapses duplicates. Needs a non-null selection, since addAll of null throws.
	 */
	private Collection<IMFElement> computeAllElementsToImport() {
		Collection<IMFElement> allElementsToImport = new HashSet<IMFElement>();
		allElementsToImport.addAll(this.sourceElementsToImport);
		allElementsToImport.addAll(this.targetMissingRequiredOtherElementsMap.keySet());
		allElementsToImport.addAll(this.chosenMissingRequiredSubTypes);
		allElementsToImport.addAll(this.chosenMissingRequiredContextParameters);
		allElementsToImport.addAll(this.chosenMissingRequiredDatabases);
		allElementsToImport.addAll(this.chosenMissingRequiredSMTPServers);
		allElementsToImport.addAll(this.chosenMissingRequiredWebProviders);
		return allElementsToImport;
	}

	public void updateMissingRequiredProjectsAndBundles() throws MFException, CoreException {
		// Runs at most once per context; later changes to the choices are not sent again until a
		// new context is created.
		if (updatedMissingRequiredProjectsAndBundles)
			return;
		getImportProjectFragmentsContext().updateMissingRequiredProjects(computeAllElementsToImport());
		updatedMissingRequiredProjectsAndBundles = true;
	}

	public void registerCouplings() throws MFException, CoreException, IOException {
		// Projects are updated before any coupling is registered.
		updateMissingRequiredProjectsAndBundles();
		for (Map.Entry<String, UnmodifiablePair<String, String>> entry : getMissingDataModelElements().entrySet()) {
			UnmodifiablePair<String, String> pair = entry.getValue();
			getImportProjectFragmentsContext().registerCoupling(entry.getKey(), pair.first,
					pair.second);
		}
		// Each selected element is coupled by its @id to the wizard's target id; for example an
		// element with @id a and target id t registers (a, t).
		for (IMFElement mfElement : getSourceElementsToImport()) {
			String id = mfElement.valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, getTargetId());
		}
		for (Map.Entry<IMFElement, String> entry : getTargetMissingRequiredOtherElementsMap().entrySet()) {
			String id = entry.getKey().valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, entry.getValue());
		}
		// Chosen supporting elements go to fixed targets: subtypes and databases to DataModel,
		// context parameters to WebModel, SMTP servers and web service providers to WebProject.
		for (ISubType missingRequiredSubType : getChosenMissingRequiredSubTypes()) {
			String id = missingRequiredSubType.valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, "DataModel");
		}
		for (IContextParameter missingRequiredContextParameter : getChosenMissingRequiredContextParameters()) {
			String id = missingRequiredContextParameter.valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, "WebModel");
		}
		for (IDatabase missingRequiredDatabase : getChosenMissingRequiredDatabases()) {
			String id = missingRequiredDatabase.valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, "DataModel");
		}
		for (ISMTPServer missingRequiredSMTPServer : getChosenMissingRequiredSMTPServers()) {
			String id = missingRequiredSMTPServer.valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, "WebProject");
		}
		for (IWebServiceProvider missingRequiredWebProvider : getChosenMissingRequiredWebProviders()) {
			String id = missingRequiredWebProvider.valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, "WebProject");
		}
	}

	/**
	 * Clears cached results and choices, drops properties and selection, then disposes the
	 * context.
	 */
	public void dispose() {
		props = null;
		sourceElementsToImport = null;
		chosenMissingRequiredSubTypes.clear();
		chosenMissingRequiredContextParameters.clear();
		chosenMissingRequiredDatabases.clear();
		chosenMissingRequiredSMTPServers.clear();
		chosenMissingRequiredWebProviders.clear();
		missingDataModelElements.clear();
		missingRequiredDatabases.clear();
		missingRequiredSubTypes.clear();
		missingRequiredContextParameters.clear();
		requiredElementsAlreadyExisting.clear();
		missingRequiredOtherElements.clear();
		missingRequiredSMTPServers.clear();
		missingRequiredWebProviders.clear();
		disposeContext();
	}

	private void disposeContext() {
		if (importProjectFragmentsContext != null) {
			// Skipping an already disposed context avoids disposing it twice; the field is nulled
			// either way so the getter builds a fresh one.
			if (!importProjectFragmentsContext.isDisposed())
				importProjectFragmentsContext.dispose();
			importProjectFragmentsContext = null;
		}
	}
}
