/*
 * Validates business modeling files and turns the results into problem markers and cross-model
 * build dependencies. The files covered are .bpm diagrams, .bo files in a top-level
 * BusinessObjects folder, .signal files in a top-level Signals folder and a project-root Roles.rl.
 * The base builder filters files with isAffectedFile, clears markers with cleanProject and
 * cleanResource, and calls buildResource for each file. buildResource clears the file's markers,
 * picks a validator by file type, runs it, then declares a dependency on every UUID the validator
 * reports. A single BPMProjectResolver is shared between the base class and every validator.
 * Static helpers add, remove or detect this builder in a project description's build spec.
 */
package com.cyderex.bpm.ui.resources;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.roles.RolesHelper;
import com.cyderex.bpm.core.signal.SignalHelper;
import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.bpm.ui.warnings.BOValidator;
import com.cyderex.bpm.ui.warnings.BPMValidator;
import com.cyderex.bpm.ui.warnings.RolesValidator;
import com.cyderex.bpm.ui.warnings.SignalValidator;
import com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder;
import com.cyderex.commons.mf.ui.core.resources.StandardValidator;

import java.io.File;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Core builder for business process modeling
 */
public class BPMBuilder extends AbstractIncrementalBuilder {

	/**
	 * Builder id that addBuilder, removeBuilder and isBuilderPresent look for in a build spec.
	 */
	public static final String ID = "com.cyderex.bpm.ui.bpmbuilder";

	/**
	 * One resolver instance per builder; it is handed to the base class here and to every
	 * validator createValidator makes.
	 */
	private BPMProjectResolver resolver = new BPMProjectResolver();
	
	/**
	 * Builder constructor
	 */
	public BPMBuilder() {
		// Registers the same resolver with the base class, so identifiers the validators produce
		// are resolved the same way by the base builder.
		setResolver(resolver);
	}

	@Override
	protected void cleanProject(IProject project, boolean removed, IProgressMonitor monitor) {
		
		// When the base class reports the project as removed, no markers are touched.
		if (removed) return;
		
		// remove problem markers
		BPMMarker.clearAllProblems(project);
	}

	/**
	 * Accepts a .bo, .gt or .signal file only when its parent folder has the expected name and
	 * sits directly under the project. For example, P/BusinessObjects/a.bo passes but
	 * P/x/BusinessObjects/a.bo does not. A .gt file passes this filter, but createValidator has no
	 * case for it, so building one only clears its markers.
	 */
	@Override
	protected boolean isAffectedFile(IFile file) {
		String name = file.getName();
		String ext = file.getFileExtension();
		IResource folder = file.getParent();
		
		// we are interested in both bpm files and semantic model files
		if ("bpm".equals(ext))
			return true;
		if ("bo".equals(ext)) {
			if (("BusinessObjects".equals(folder.getName())
					&& (folder.getParent() instanceof IProject)))
				return true;
			return false;
		}
		if ("gt".equals(ext)) {
			if (("GlobalTasks".equals(folder.getName())
					&& (folder.getParent() instanceof IProject)))
				return true;
			return false;
		}
		// Roles.rl counts only when its parent is the project itself.
		if (("Roles.rl".equals(name)))
			return folder instanceof IProject;
		if ("signal".equals(ext)) {
			if (("Signals".equals(folder.getName())
					&& (folder.getParent() instanceof IProject)))
				return true;
			return false;
		}
		return false;
	}

	@Override
	protected void cleanResource(IFile file, boolean removed, IProgressMonitor monitor) {
		
		// A removed file is skipped; otherwise only markers on the file itself are deleted.
		if (removed) return;
		
		// clear file's problem markers
		BPMMarker.clearProblems(file);
	}

	/**
	 * Markers are cleared before the accessibility check, so an inaccessible file also loses stale
	 * markers. The result is false when the file is inaccessible or no validator applies, and
	 * otherwise it is whatever the type-specific build returns.
	 */
	@Override
	protected boolean buildResource(IFile file, IProgressMonitor monitor) {
		
		// clear file's problem markers
		BPMMarker.clearProblems(file);
		if (!file.isAccessible())
			return false;
		
		// find and run appropriate validator
		StandardValidator<?, ?> validator = createValidator(file, resolver);
		if (validator != null) {
			// The dispatch order matches createValidator. Only the .bpm path turns a
			// ConcurrentModificationException into a cancelled build.
			if ("bpm".equals(file.getFileExtension()))
				return buildBPMResource(validator, monitor);
			else if ("bo".equals(file.getFileExtension()))
				return buildBOResource(validator, monitor);
			else if ("Roles.rl".equals(file.getName()))
				return buildRolesResource(validator, monitor);
			else if ("signal".equals(file.getFileExtension()))
				return buildSignalResource(validator, monitor);
			else
				return buildBPMResource(validator, monitor);
		}
		return false;
	}

	// create appropriate validator according to the type of the model file.
	private final static StandardValidator<?, ?> createValidator(IFile file,
			BPMProjectResolver resolver) {

		// file must have local content
		IPath path = file.getLocation();
		// No local location means no content to validate, so no validator is made.
		if (path == null)
			return null;

		// skip empty files
		File f = path.toFile();
		// A zero-length or non-regular file yields null, so buildResource returns false and leaves
		// the file without markers.
		if (f == null || !f.isFile() || f.length() <= 0)
			return null;

		String name = file.getName();
		String ext = file.getFileExtension();
		if ("bpm".equals(ext))
			return new BPMValidator(file, resolver);
		if ("bo".equals(ext))
			return new BOValidator(file, resolver);
		if ("Roles.rl".equals(name))
			return new RolesValidator(file, resolver);
		if ("signal".equals(ext))
			return new SignalValidator(file, resolver);
		return null;
	}

	/**
	 * Runs the validator, then adds one marker per warning and then per error on the validator's
	 * model file. Each resolution is attached to its marker as a quick fix. A problem whose marker
	 * comes back null gets no resolutions. The method always returns false, so every build path
	 * below returns false too.
	 */
	private final static <M, T> boolean buildResource(
			StandardValidator<M, T> validator, IProgressMonitor monitor) {
		validator.build(monitor);
		IFile file = validator.getModelFile();
		for (StandardValidator.AbstractValidatorProblem<T> warning : validator.getWarnings()) {
			IMarker marker = warning.addAsMarker(file);
			List<StandardValidator.ValidatorResolution<T>> resolutions = warning.getResolutions();
			if (marker != null && resolutions != null && resolutions.size() > 0) {
				for (StandardValidator.ValidatorResolution<T> res : resolutions)
					res.addToMarker(marker);
			}
		}
		for (StandardValidator.AbstractValidatorProblem<T> error : validator.getErrors()) {
			IMarker marker = error.addAsMarker(file);
			List<StandardValidator.ValidatorResolution<T>> resolutions = error.getResolutions();
			if (marker != null && resolutions != null && resolutions.size() > 0) {
				for (StandardValidator.ValidatorResolution<T> res : resolutions)
					res.addToMarker(marker);
			}
		}
		return false;
	}

	/**
	 * A concurrent model change during validation cancels the build through
	 * OperationCanceledException. In that case no dependencies are declared for this file.
	 */
	private <M, T> boolean buildBPMResource(StandardValidator<M, T> validator,
			IProgressMonitor monitor) {
		IFile file = validator.getModelFile();
		boolean result = false;
		try {
			result = buildResource(validator, monitor);
		} catch (ConcurrentModificationException e) {
			throw new OperationCanceledException("Concurrent model modification");
		}
		
		// declare dependencies
		Collection<String> required = validator.getRequiredResources();
		// A null collection means the file declares no dependencies.
		if (required != null) {
			for (String uuid : required) {
				// Records the file-level dependency on the UUID first, then adds a project-level
				// dependency.
				stateDependency(uuid, file);
				// If the UUID resolves to a file, only that file's project becomes a dependency.
				IFile master = BPMHelper.getGenericFileByUUID(uuid);
				if (master != null)
					// specific model dependency
					stateDependency(master.getProject());
				else {
					// at worst case, depend from all projects
					IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
							.getProjects();
					// Fallback for an unresolved UUID: depend on every accessible business
					// modeling project except this one. For example, with modeling projects A
					// (current), B and C plus an unrelated project D, the dependencies are B and
					// C.
					for (IProject project : projects)
						if (project.isAccessible()
							&& BusinessModelingNature.isBusinessModelingProject(project)
								&& !project.equals(getProject()))
							stateDependency(project);
				}
			}
		}
		return result;
	}

  	/**
  	 * Same steps as buildBPMResource, but without the ConcurrentModificationException handling,
  	 * and UUIDs are looked up as business object files.
  	 */
  	private <M, T> boolean buildBOResource(
  			StandardValidator<M, T> validator, IProgressMonitor monitor) {
		IFile file = validator.getModelFile();
		boolean result = buildResource(validator, monitor);

		// declare dependencies
		Collection<String> required = validator.getRequiredResources();
		if (required != null) {
			for (String uuid : required) {
				stateDependency(uuid, file);
				IFile master = BOHelper.getBOFileByUUID(uuid);
				if (master != null)
					// specific model dependency
					stateDependency(master.getProject());
				else {
					// at worst case, depend from all projects
					IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
							.getProjects();
					for (IProject project : projects)
						if (project.isAccessible()
							&& BusinessModelingNature.isBusinessModelingProject(project)
								&& !project.equals(getProject()))
							stateDependency(project);
				}
			}
		}
		return result;
	}

	/**
	 * Same dependency steps as the other build paths, with UUIDs looked up as roles files.
	 */
	private <M, T> boolean buildRolesResource(StandardValidator<M, T> validator,
			IProgressMonitor monitor) {
		IFile file = validator.getModelFile();
		boolean result = buildResource(validator, monitor);
		
		// declare dependencies
		Collection<String> required = validator.getRequiredResources();
		if (required != null) {
			for (String uuid : required) {
				stateDependency(uuid, file);
				IFile master = RolesHelper.getRolesFileByUUID(uuid);
				if (master != null)
					// specific model dependency
					stateDependency(master.getProject());
				else {
					// at worst case, depend from all projects
					IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
							.getProjects();
					for (IProject project : projects)
						if (project.isAccessible()
							&& BusinessModelingNature.isBusinessModelingProject(project)
								&& !project.equals(getProject()))
							stateDependency(project);
				}
			}
		}
		return result;
	}

	/**
	 * Same dependency steps as the other build paths, with UUIDs looked up as signal files.
	 */
	private <M, T> boolean buildSignalResource(StandardValidator<M, T> validator,
			IProgressMonitor monitor) {
		IFile file = validator.getModelFile();
		boolean result = buildResource(validator, monitor);

		// declare dependencies
		Collection<String> required = validator.getRequiredResources();
		if (required != null) {
			for (String uuid : required) {
				stateDependency(uuid, file);
				IFile master = SignalHelper.getSignalFileByUUID(uuid);
				if (master != null)
					// specific model dependency
					stateDependency(master.getProject());
				else {
					// at worst case, depend from all projects
					IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
							.getProjects();
					for (IProject project : projects)
						if (project.isAccessible()
							&& BusinessModelingNature.isBusinessModelingProject(project)
								&& !project.equals(getProject()))
							stateDependency(project);
				}
			}
		}
		return result;
	}

	/**
	 * Cleans project markers of models that no more exists
	 * @param project Project to clean
	 * @param monitor Progress monitor
	 * @throws CoreException Any exception or problem that can rise as normal cause of 
	 * build failure
	 */
	public static void cleanRemoved(IProject project, IProgressMonitor monitor)
			throws CoreException {
		// Passes this builder's class so the base implementation works for this builder.
		AbstractIncrementalBuilder.cleanRemoved(project, monitor, BPMBuilder.class);
	}

	/**
	 * Add the main flow builders to a project description
	 * @param description Project description
	 * @return check if builder was added
	 */
	public static boolean addBuilder(IProjectDescription description) {
        // The builder command is inserted at index 0, so it runs before every other builder in the
        // spec. The result is true only when a command was actually added.
        ICommand[] commands = description.getBuildSpec();
        boolean found = (findBuilder(ID, commands) >= 0);
        if (!found) {
        	ICommand command = description.newCommand();
        	command.setBuilderName(ID);
            description.setBuildSpec((ICommand[]) ArrayUtils.add(commands, 0, command));
        }
		return !found;
	}

	/**
	 * Removes the main flow builder from the specified project description
	 * @param description	Project description
	 */
	public static void removeBuilder(IProjectDescription description) {
		ICommand[] commands = description.getBuildSpec();
        // Removes only the entry at the position findBuilder reports; if the id is absent, the
        // description is left unchanged.
        int pos = findBuilder(ID, commands);
        if (pos >= 0)
        	description.setBuildSpec((ICommand[])
        			ArrayUtils.remove(commands, pos));
	}

	/**
	 * Check if the main flow builders are present on the project description
	 * @param description Project description
	 * @return true if the builder is present
	 */
	public static boolean isBuilderPresent(IProjectDescription description) {
		ICommand[] commands = description.getBuildSpec();
        return findBuilder(ID, commands) >= 0;
	}
}
