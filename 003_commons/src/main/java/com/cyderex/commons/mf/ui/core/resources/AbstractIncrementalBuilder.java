package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public abstract class AbstractIncrementalBuilder extends IncrementalProjectBuilder {

	public static final boolean DEBUG = MFUIDebug.INCREMENTAL_BUILDER.isEnabled();
	/**
	 * One save participant shared by every builder instance, registered with the workspace when
	 * the class is first initialized.
	 */
	private static final StateSaver STATE_SAVER = new StateSaver();
	/**
	 * Pending work kept between builds: a file leaves these sets only once handled, so files left
	 * by a cancellation are picked up next time. LinkedHashSet keeps queue order, and the visitor
	 * keeps a file in at most one of the two sets.
	 */
	private Set<IFile> toClean = new LinkedHashSet<IFile>();
	private Set<IFile> toBuild = new LinkedHashSet<IFile>();
	/**
	 * Non-null only while build() runs; stateDependency(IProject) relies on being called from a
	 * build.
	 */
	private Set<IProject> masterProjects = null;
	private Set<IProject> lastMasterProjects = null;
	private List<ExtraBuilder> extraBuilders = new ArrayList<ExtraBuilder>();
	private IResourceResolver resolver = null;
	private DependencyGraph dependencies = null;
	
	protected final void addExtraBuilder(ExtraBuilder extraBuilder) {
		if (extraBuilder == null) return;
		extraBuilders.add(extraBuilder);
	}
	
	protected final void setResolver(IResourceResolver resolver) {
		this.resolver = resolver;
	}
	
	protected final IResourceResolver getResolver() {
		return resolver;
	}
	
	protected AbstractIncrementalBuilder() {
		if (DEBUG) debugOut("Constructing builder");
	}

	@Override
	protected void startupOnInitialize() {
		super.startupOnInitialize();
		// Added on each initialization; the list is pruned only while saving, for projects that
		// are no longer accessible.
		STATE_SAVER.addBuilder(this);
		// If the resource resolver is not initialized we set a null resolver
		if (resolver==null) {
			resolver = new NullResourceResolver();
		}
		// If the resource graph is not initialized
		if (dependencies==null) {
			// We create it
			dependencies = new DependencyGraph(resolver);
			// And try to restore last status
			File graphFile = STATE_SAVER.getStateFile(this, "dependencyGraph");
			// Without a saved graph the dependents of changed files cannot be found, so the next
			// build is forced to be full.
			if (graphFile.exists()) {
				dependencies.load(graphFile);
				if (DEBUG) debugOut("Loaded previous dependency graph");
			} else {
				// Otherwise force a full build
				forgetLastBuiltState();
			}
		}
		// If the set of master projects of the project is not initialized
		if (lastMasterProjects == null) {
			// We try to restore last status
			File projectsFile = STATE_SAVER.getStateFile(this, "masterProjects");
			if (projectsFile.exists()) {
				Set<IProject> projects = new HashSet<IProject>();
				BufferedReader in = null;
				try {
					in = new BufferedReader(new FileReader(projectsFile));
					String line;
					// Reading stops at end of file or at the first blank line.
					while (!StringUtils.isBlank(line = in.readLine())) {
						projects.add(ResourcesPlugin.getWorkspace().getRoot().getProject(line));
					}
				} catch (IOException e) {
					Logs.logError(e, MFUIPlugin.getDefault().getBundle());
				} finally {
					IOUtils.closeQuietly(in);
				}
				// An empty file leaves lastMasterProjects null, so no master deltas are read on
				// the next build.
				if (projects.size()>0) lastMasterProjects = projects;
				if (DEBUG) debugOut("Loaded previous master projects set");
			} else {
				// Otherwise force a full build
				forgetLastBuiltState();
			}
		}
		
		
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
		// Work units: 100 analysis, 200 clean, 2000 build, plus 20 clean and 200 build per extra
		// builder; with 2 extra builders the total is 2200 + 440 = 2640.
		SubMonitor sub = SubMonitor.convert(monitor, 2200 + 220*extraBuilders.size());
		sub.setTaskName("Building Project");

		// Master project files are visited with their own project as context, so they are never
		// queued themselves; only their dependents inside this project are rebuilt.
		if (lastMasterProjects!=null) {
			// Collect changes made in the master projects
			for (IProject masterProject : lastMasterProjects) {
				IResourceDelta delta = getDelta(masterProject);
				if (delta==null) continue;
				delta.accept(new BuilderVisitor(toClean, toBuild, false, true, masterProject));
			}
		}
		if (masterProjects==null) {
			masterProjects = new HashSet<IProject>();
			if (kind != FULL_BUILD && lastMasterProjects!=null) masterProjects.addAll(lastMasterProjects);
		}

		// Collect changes made in this project
		sub.subTask("Analyzing resources in "+getProject().getFullPath().toString());
		// Every file is rebuilt and restates its dependencies, so the old graph is dropped.
		if (kind == FULL_BUILD) {
			if (DEBUG) debugOut("Full build");
			getProject().accept(new BuilderVisitor(toClean, toBuild, false));
			dependencies.clear();
		} else {
			IResourceDelta delta = getDelta(getProject());
			// A null delta means there is no usable previous state, for example after
			// forgetLastBuiltState(), so this falls back to a full build.
			if (delta == null) {
				if (DEBUG) debugOut("Full build");
				getProject().accept(new BuilderVisitor(toClean, toBuild, false));
				dependencies.clear();
			} else {
				if (DEBUG) debugOut("Incremental build");
				delta.accept(new BuilderVisitor(toClean, toBuild, false, true, null));
			}
		}
		sub.worked(100);

		// Clean
		boolean cleaned = true;
		beforeClean();
		try {
			cleanResources(sub.newChild(200));
			for (ExtraBuilder builder : extraBuilders) {
				invokeExtraBuilderClean(builder, sub.newChild(20));
			}
			cleaned = false;
		} catch (OperationCanceledException e) {} finally {
			afterClean(cleaned);
		}

		// Build
		boolean built = true;
		// Runs even when cleaning was canceled; with the monitor still canceled, buildResources
		// stops at its first queued file.
		beforeBuild();
		try {
			buildResources(sub.newChild(2000));
			for (ExtraBuilder builder : extraBuilders) {
				invokeExtraBuilderBuild(builder, sub.newChild(200));
			}
			built = false;
		} catch (OperationCanceledException e) {} finally {
			afterBuild(built);
		}

		// The returned projects are those whose deltas the platform supplies on the next build;
		// they also become lastMasterProjects below.
		IProject[] prjs = masterProjects.toArray(new IProject[masterProjects.size()]);

		// Remember the master projects of this build
		lastMasterProjects = masterProjects;

		// Reset the current master projects
		masterProjects = null;

		return prjs;
	}
	
	@Override
	protected final void clean(IProgressMonitor monitor) throws CoreException {
		// Work units: 100 analysis, 10 cleanProject, 200 per-file clean, 20 per extra builder;
		// with 2 extra builders the total is 350.
		SubMonitor sub = SubMonitor.convert(monitor, 300 + 20*extraBuilders.size() + 10);
		sub.setTaskName("Cleaning Project");
		if (DEBUG) debugOut("Clean build");
		
		// Visit the whole project for full cleaning
		sub.subTask("Analyzing resources in "+getProject().getFullPath().toString());
		getProject().accept(new BuilderVisitor(toClean, toBuild, true));

		sub.worked(100);
		boolean halt = true;
		beforeClean();
		try {	
			// A cancellation inside cleanProject is not caught here and propagates, while
			// afterClean still receives true.
			cleanProject(getProject(), false, sub.newChild(10));
			try {
				cleanResources(sub.newChild(200));
				for (ExtraBuilder builder : extraBuilders) {
					invokeExtraBuilderClean(builder, sub.newChild(20));
				}
				halt = false;
			} catch (OperationCanceledException e) {}
		} finally {
			afterClean(halt);
		}
	}
	
	/**
	 * @return the position of the first command of the builder in the build spec, or -1 when it
	 *         has none
	 */
	public static int findBuilder(String builderId, ICommand[] commands) {
		for (int i = 0; i < commands.length; i++) {
			if (builderId.equals(commands[i].getBuilderName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Runs on a fresh instance that the platform never initialized, so no dependency graph or
	 * resolver is set; only isAffectedFile, cleanProject, cleanResource and the extra builders are
	 * used. The builder class needs an accessible no-argument constructor; if it cannot be created
	 * the error is logged and nothing is cleaned.
	 */
	public static void cleanRemoved(IProject project, IProgressMonitor monitor, Class<? extends AbstractIncrementalBuilder> builderClass) throws CoreException {
		AbstractIncrementalBuilder builder = null;
		try {
			builder = builderClass.newInstance();
		} catch (Throwable t) {
			Logs.logError(t, "Could not instantiate builder "+builderClass.getName(), MFUIPlugin.getDefault().getBundle());
			return;
		}
		SubMonitor sub = SubMonitor.convert(monitor, 300 + 20*builder.extraBuilders.size() + 10);
		sub.setTaskName("Cleaning Project");
		if (DEBUG) builder.debugOut("Cleaning removed");
		
		monitor.subTask("Analyzing resources in "+project.getFullPath().toString());
		BuilderVisitor visitor = builder.new BuilderVisitor(new HashSet<IFile>(), new HashSet<IFile>(), true);
		project.accept(visitor);
		
		sub.worked(100);
		boolean halt = true;
		builder.beforeClean();
		try {
			builder.cleanProject(project, true, sub.newChild(10));
			// Every affected file is treated as deleted, whether or not it still exists.
			builder.cleanRemovedResources(visitor.toClean, sub.newChild(200));
			for (ExtraBuilder b: builder.extraBuilders) {
				builder.invokeExtraBuilderClean(b, sub.newChild(20));
			}
			halt = false;
		} finally {
			builder.afterClean(halt);
		}
		
	}
	
	protected void beforeClean() {}
	protected void afterClean(boolean halt) {}
	protected void beforeBuild() {}
	protected void afterBuild(boolean halt) {}
	
	/**
	 * Each file is dropped from toClean after its attempt, even if it failed; only a cancellation
	 * leaves it queued. Its dependents in this project are queued for the build phase.
	 */
	private void cleanResources(SubMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor, "Cleaning built files", toClean.size());
		
		Iterator<IFile> i = toClean.iterator();
		while (i.hasNext()) {
			checkCanceled(monitor);
			IFile file = i.next();
			sub.setTaskName("Cleaning "+file.getFullPath().toString());
			if (DEBUG) debugOut("Cleaning "+file.getFullPath().toString());
			try {
				// Clean the file, flagging it as deleted if it no longer exists
				cleanResource(file, !file.exists(), sub.newChild(1));
				// Mark the files depending on it to be built
				toBuild.addAll(findDependencies(file, getProject()));
				// And remove its dependencies
				removeDependencies(file);
			} catch (Throwable t) {
				Logs.logError(t, "Unexpected error cleaning "+file.getName(), MFUIPlugin.getDefault().getBundle());
			}
			i.remove();
		}
	}
	
	/**
	 * Builds in waves until a wave adds nothing new. A dependent already built in this run is
	 * queued again only when the file just built reports structural changes, so a dependency cycle
	 * whose builds keep reporting them keeps the loop running.
	 */
	private void buildResources(SubMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor, "Building files", toBuild.size());
		
		Set<IFile> alreadyBuilt = new HashSet<IFile>();
		while(toBuild.size()>0) {
			Set<IFile> moreToBuild = new HashSet<IFile>(); 
			Iterator<IFile> i = toBuild.iterator();
			while (i.hasNext()) {
				// The iterator is abandoned on cancellation, so collected dependents are kept queued.
				if (monitor.isCanceled()) toBuild.addAll(moreToBuild);
				checkCanceled(monitor);
				IFile file = i.next();
				sub.setTaskName("Building "+file.getFullPath().toString());
				if (DEBUG) debugOut("Building "+file.getFullPath().toString());
				try {
					// Remove the previous dependencies of the file
					removeDependencies(file);
					// And build the resource.
					boolean structuralChanges = buildResource(file, sub.newChild(1));
					// Add file to the set of already built files
					alreadyBuilt.add(file);
					// Find dependencies and mark those to be re-built
					for (IFile dependency : findDependencies(file, getProject())) {
						// Dependents still waiting in the current wave are skipped; they will be
						// built in this wave anyway.
						if (!toBuild.contains(dependency)) {
							if (structuralChanges || !alreadyBuilt.contains(dependency)) moreToBuild.add(dependency);
						}
					}
				} catch (Throwable t) {
					Logs.logError(t, "Unexpected error building "+file.getName(), MFUIPlugin.getDefault().getBundle());
				}
				i.remove();
			}
			if (moreToBuild.size()>0) {
				// New dependents are merged only after the iterator is exhausted, since adding to
				// toBuild while iterating it would throw ConcurrentModificationException.
				toBuild.addAll(moreToBuild);
				// Progress is resized to the next wave, e.g. 3 new dependents give 3 more units.
				sub.setWorkRemaining(toBuild.size());
			}
		}
	}

	private void invokeExtraBuilderClean(ExtraBuilder builder, IProgressMonitor monitor) {
    	IFile sourceFile = builder.getSourceFile();
    	if (DEBUG) debugOut("Cleaning "+sourceFile.getFullPath().toString());
    	builder.clean(monitor);
	}
	
	private void invokeExtraBuilderBuild(ExtraBuilder builder, IProgressMonitor monitor) {
    	IFile sourceFile = builder.getSourceFile();
    	if (DEBUG) debugOut("Building "+sourceFile.getFullPath().toString());
    	builder.build(monitor);
	}
	
	/**
	 * The given set is only read, never emptied; a failing file is logged and the rest continue.
	 * There is no cancellation check.
	 */
	protected final void cleanRemovedResources(Set<IFile> files, IProgressMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor, "Post-cleaning built files", files.size());
		
		Iterator<IFile> i = files.iterator();
		while (i.hasNext()) {
			IFile file = i.next();
			monitor.subTask("Post-cleaning "+file.getFullPath().toString());
			if (DEBUG) debugOut("Post-cleaning "+file.getFullPath().toString());
			try {
				cleanResource(file, true, sub.newChild(1));
			} catch (Throwable t) {
				Logs.logError(t, "Unexpected error cleaning "+file.getName(), MFUIPlugin.getDefault().getBundle());
			}
		}
	}
	
	/**
	 * This method is invoked either on clean() or when a project is removed.
	 * 
	 * @param project  the project to clean.
	 * @param removed  {@code true} if the project is deleted or closed.
	 * @param monitor  a monitor
	 */
	protected abstract void cleanProject(IProject project, boolean removed, IProgressMonitor monitor);
	
	/**
	 * Checks whether a changed or deleted file is to be analyzed by this builder.
	 * 
	 * @param file the file.
	 * @return {@code true} if and only if the file should be analyzed by this builder.
	 */
	protected abstract boolean isAffectedFile(IFile file);
	
	/**
	 * This method is invoked on each file in the filtered delta during clean operations, 
	 * typically as a result of a project clean, deletion or modification <b>or</b> 
	 * in response to dependencies. 
	 * 
	 * We recommend that file builders implement this method as a call to an internal "getBuilder(file).remove(file)"
	 * method that returns an instance of the specific builder appropriate for the file. 
	 * 
	 * @param file	    the file.
	 * @param deleted	{@code true} if the file is removed
	 * @param monitor	a monitor or file sub-monitor.
	 */
	protected abstract void cleanResource(IFile file, boolean deleted, IProgressMonitor monitor);

	/**
	 * This method is invoked on each file in the filtered delta during a build operation.
	 * 
	 * We recommend that file builders implement this method as a call to an internal "getBuilder(file).build(file)"
	 * method that returns an instance of the specific builder appropriate for the file. 
	 * 
	 * @param file the affected file
	 * @param monitor a monitor or file sub-monitor.
	 * @return {@code true} if the build caused structural changes, so that the dependent files must be re-built.
	 */
	protected abstract boolean buildResource(IFile file, IProgressMonitor monitor);

	/**
	 * Saves a dependency of the specified {@code dependentFile} on the resource
	 * identified by {@code identifier} in the global dependency graph.
	 * 
	 * @param identifier	a resource identifier.
	 * @param dependentFile	the file to be re-built whenever the resource identified
	 * 						by {@code identifier} changes or is removed, if it still 
	 * 						exists in the global resource repository for the building process. 
	 */
	protected void stateDependency(String identifier, IFile dependentFile) {
		dependencies.addDependency(identifier, dependentFile);
		if (DEBUG) debugOut("ResDep: "+dependentFile.getFullPath().toString()+" --> "+identifier);
	}

	/**
	 * Saves a dependency of the specified {@code dependentFiles} on the resource
	 * identified by {@code identifier} in the global dependency graph.
	 * 
	 * @param identifier		a resource identifier.
	 * @param dependentFiles	The files to be re-built whenever the resource identified
	 * 							by {@code identifier} changes or is removed, if they still 
	 * 							exist in the global resource repository for the building process.
	 */
	protected final void stateDependency(String identifier, Set<? extends IFile> dependentFiles) {
		dependencies.addDependency(identifier, dependentFiles);
		if (DEBUG) for (IFile f : dependentFiles) debugOut("ResDep: "+f.getFullPath().toString()+" --> "+identifier);
	}
	
	/**
	 * Saves a dependency of this project on the specified {@code project}.
	 * The specified project is marked as a master project, so that this project
	 * is built again whenever the master project changes.
	 * 
	 * @param project	the master project.
	 */
	protected final void stateDependency(IProject project) {
		// Null and self-dependencies are ignored.
		if (project!=null && !project.equals(getProject())) {
			masterProjects.add(project);
			if (DEBUG) debugOut("PrjDep: "+getProject().getName()+" --> "+project.getName());
		}
	}
	
	/**
	 * Finds the files that depend on the specified {@code file}
	 * and are hosted in {@code inProject}.
	 * 
	 * @param file	  the file to search.
	 * @param inProject	the project hosting the dependent files; if {@code null} all dependent files are returned.
	 * @return a set of the files that depend on {@code file}.
	 */
	protected final Set<IFile> findDependencies(IFile file, IProject inProject) {
		if (file != null) {
			Set<IFile> files = dependencies.getDependentFiles(file);
			if (inProject==null) return files;
			Set<IFile> result = new HashSet<IFile>();
			for (IFile f : files) {
				if (f.getProject().equals(inProject)) result.add(f);
			}
			return result;
		} else {
			// A null file has no dependents.
			return new HashSet<IFile>(0);
		}
	}
	
	/**
	 * Removes all the dependencies of the specified {@code dependentFile}.
	 * 
	 * @param dependentFile	the file whose dependencies must be removed.
	 */
	protected void removeDependencies(IFile dependentFile) {
		dependencies.removeDependencies(dependentFile);
	}
	
	/**
	 * Thrown rather than returned so the loops stop at once; build() catches it and the
	 * unprocessed files stay queued.
	 */
	protected final void checkCanceled(IProgressMonitor monitor) {
		if (monitor.isCanceled()) {
			if (DEBUG) debugOut("Builder canceled");
			throw new OperationCanceledException();
		}
	}
	
	private void debugOut(String message) {
		// Instances not attached to a build configuration, such as the one cleanRemoved creates,
		// have no project to name.
		IProject project = (getBuildConfig()!=null) ? getProject() : null;
		String projectPart = (project!=null) ? (":" + project.getName()) : "";
		System.out.println("[" + this.getClass().getSimpleName() + projectPart + "] " + message);
	}
	
	/**
	 * Sorts visited files into the clean and build queues. A file is moved, never placed in both.
	 * With a context project other than this one the file itself is not queued. With
	 * computeDependencies its dependents in this project are queued for build. Files return false
	 * as they have no children; containers return true so the walk descends.
	 */
	protected class BuilderVisitor implements IResourceVisitor, IResourceDeltaVisitor {

		protected final Set<IFile> toClean;
		protected final Set<IFile> toBuild;
		private boolean cleaning;
		private boolean computeDependencies;
		private IProject contextProject;
		
		public BuilderVisitor(Set<IFile> toClean, Set<IFile> toBuild, boolean cleaning) {
			this(toClean, toBuild, cleaning, false, null);
		}
		
		public BuilderVisitor(Set<IFile> toClean, Set<IFile> toBuild, boolean cleaning, boolean computeDependencies, IProject contextProject) {
			this.cleaning = cleaning;
			this.toClean = toClean;
			this.toBuild = toBuild;
			this.computeDependencies = computeDependencies;
			this.contextProject = contextProject;
		}
		
		@Override
		public boolean visit(IResource resource) throws CoreException {
			if (resource instanceof IFile) {
				if (isAffectedFile((IFile) resource)) {
					if (contextProject==null || contextProject.equals(getProject())) {
						if (cleaning) {
							toClean.add((IFile) resource);
							toBuild.remove(resource);
						} else {
							toClean.remove(resource);
							toBuild.add((IFile) resource);
						}
					}
					if (computeDependencies) {
						for (IFile affectedFile : findDependencies((IFile) resource, getProject())) {
							toClean.remove(affectedFile);
							toBuild.remove(affectedFile);
							// Removing before adding moves the file to the end of the
							// LinkedHashSet order, after files queued earlier.
							toBuild.add(affectedFile);
						}
						return false;
					}
				}
				return false;
			}
			return true;
		}

		@Override
		public boolean visit(IResourceDelta delta) throws CoreException {
			IResource resource = delta.getResource();
			if (resource instanceof IFile) {
				if (isAffectedFile((IFile) resource)) {
					if (contextProject==null || contextProject.equals(getProject())) {
						// Other delta kinds leave the queues unchanged.
						switch (delta.getKind()) {
						case IResourceDelta.ADDED:
						case IResourceDelta.CHANGED:
							toClean.remove(resource);
							toBuild.add((IFile) resource);
							break;
						case IResourceDelta.REMOVED:
							toClean.add((IFile) resource);
							toBuild.remove(resource);
							break;
						}
					}
					if (computeDependencies) {
						for (IFile affectedFile : findDependencies((IFile) resource, getProject())) {
							toClean.remove(affectedFile);
							toBuild.remove(affectedFile);
							toBuild.add(affectedFile);
						}
						return false;
					}
				}
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Resolves nothing in either direction; used when a subclass sets no resolver before
	 * initialization.
	 */
	private static class NullResourceResolver implements IResourceResolver {

		@Override
		public IFile resolveToFile(String identifier) {
			return null;
		}

		@Override
		public String resolveToIdentifier(IFile file) {
			return null;
		}	
	}
	
	/**
	 * Persists each builder's dependency graph and master projects when the workspace saves.
	 * Builders whose project is gone or closed are dropped from the list.
	 */
	private static class StateSaver implements ISaveParticipant {

		private List<AbstractIncrementalBuilder> builders = new ArrayList<AbstractIncrementalBuilder>();
		
		public StateSaver() {
			try {
				ResourcesPlugin.getWorkspace().addSaveParticipant("com.cyderex.commons.mf.ui", this);
			} catch (CoreException e) {
				Logs.logError(e, "Cannot register builder state saver", MFUIPlugin.getDefault().getBundle());
			}
		}

		public void addBuilder(AbstractIncrementalBuilder builder) {
			if (builder==null) return;
			builders.add(builder);
		}
		
		@Override
		public void prepareToSave(ISaveContext context) throws CoreException {
		}

		@Override
		public void saving(ISaveContext context) throws CoreException {
			Iterator<AbstractIncrementalBuilder> i = builders.iterator();
			while (i.hasNext()) {
				AbstractIncrementalBuilder builder = i.next();
				IProject project = builder.getProject();
				if (project!=null && project.isAccessible()) {
					File graphFile = getStateFile(builder, "dependencyGraph");
					if (builder.dependencies!=null) {
						builder.dependencies.save(graphFile);
					}
					File projectsFile = getStateFile(builder, "masterProjects");
					// With no master projects recorded, no file is written and any earlier file
					// stays in place.
					if (builder.lastMasterProjects!=null) {
						Writer out = null;
						try {
							out = new FileWriter(projectsFile);
							for (IProject prj : builder.lastMasterProjects) {
								// One name per line, matching the reader, which stops at the first
								// blank line.
								out.write(prj.getName()+"\n");
							}
						} catch (IOException e) {
							Logs.logError(e, MFUIPlugin.getDefault().getBundle());
						} finally {
							IOUtils.closeQuietly(out);					
						}
					}
					if (DEBUG) builder.debugOut("State saved");
				} else {
					i.remove();
					if (DEBUG) builder.debugOut("Builder removed");
				}
			}
		}

		@Override
		public void doneSaving(ISaveContext context) {
		}

		@Override
		public void rollback(ISaveContext context) {
		}
		
		public File getStateFile(AbstractIncrementalBuilder builder, String name) {
			// State lives under the project's working location, one folder per builder class, e.g.
			// builders/<class name>/dependencyGraph. Parent folders are created so callers can
			// read or write the file directly.
			File file = builder.getProject().getWorkingLocation("com.cyderex.commons.mf.ui").append("builders/"+builder.getClass().getName()+"/"+name).toFile();
			file.getParentFile().mkdirs();
			return file;
		}
		
	}
	
}
