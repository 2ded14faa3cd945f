/*
 * Keeps one model per Eclipse project that maps Groovy files under configured library folders to
 * CodeUnit objects, keyed by a dotted qualified name. Models live in a static registry filled by
 * getOrCreateModel, and each model builds its library map lazily on first use. One workspace
 * listener, registered when the class loads, passes each project-level change to every model's
 * delta visitor. That visitor drops the model when its project is removed, discards the library
 * map when a library file is added or removed, and invalidates just one CodeUnit when a library
 * file changes.
 */
package com.cyderex.commons.internal.mf.groovymodel;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.model.groovymodel.ICodeUnit;
import com.cyderex.commons.mf.model.groovymodel.IGroovyModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class GroovyModel implements IGroovyModel {

	/**
	 * The constructor adds entries, getOrCreateModel replaces them and the delta visitor removes
	 * them.
	 */
	private static final Map<IProject, GroovyModel> MODELS = new HashMap<>();
	private static final IResourceChangeListener LISTENER  = new IResourceChangeListener() {

		@Override
		public void resourceChanged(IResourceChangeEvent event) {
			if (event.getDelta() == null) {
				return;
			}

			for (IResourceDelta delta : event.getDelta().getAffectedChildren()) {
				IResource resource = delta.getResource();
				if (resource instanceof IProject) {
					// Iterates a copy because a visitor may remove its model from MODELS during
					// the loop.
					for (GroovyModel model : new ArrayList<>(MODELS.values())) {
						try {
							delta.accept(model.resourceDeltaVisitor);
						} catch (CoreException e) {
							Logs.logError(e, MFPlugin.getDefault().getBundle());
						}
					}
				}
			}
		}

	};
	static {
		// Runs once per class load, so one listener serves all models.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(LISTENER);
	}

	private final IResourceDeltaVisitor resourceDeltaVisitor = new IResourceDeltaVisitor() {

		@Override
		public boolean visit(IResourceDelta delta) throws CoreException {
			if (delta == null) {
				return true;
			}

			IResource resource = delta.getResource();

			if (resource instanceof IProject) {
				if (resource.equals(project) && (delta.getKind() & IResourceDelta.REMOVED) != 0) {
					MODELS.remove(project);
					return false;
				}
			}

			IProject prj = resource.getProject();
			// Only projects that own a library folder matter; returning false elsewhere stops the
			// walk into that project.
			if (libraryOwnerProjects.contains(prj)) {
				if (resource instanceof IFile) {
					IFile file = (IFile) resource;
					CodeUnit library = null;
					synchronized (GroovyModel.this) {
						if ((delta.getKind() & (IResourceDelta.ADDED | IResourceDelta.REMOVED)) != 0) {
							// Any added or removed file drops the whole map, so the next
							// getLibrariesMap call rescans all folders.
							libraries = null;
						} else if ((delta.getKind() & IResourceDelta.CHANGED) != 0) {
							if (libraries != null) {
								String qualifiedName = getLibraryName(file);
								if (!Strings.isNullOrEmpty(qualifiedName)) {
									library = libraries.get(qualifiedName);
								}
							}
						}
					}
					// Invalidated outside the model lock: a unit being parsed holds its lock while it
					// asks the model for its included libraries.
					if (library != null) {
						library.invalidate();
					}
					return false;
				}
				// Folders and other containers return true so their children are visited.
				return true;
			}

			return false;
		}
	};

	private final IProject project;
	private final IFolder[] libraryFolders;
	/**
	 * Derived from the folders, so changes in those projects, not only in this one, reach the
	 * visitor.
	 */
	private final Collection<IProject> libraryOwnerProjects;
	/**
	 * Null means not built yet; read and replaced under this model's monitor.
	 */
	private Map<String, CodeUnit> libraries = null;

	private GroovyModel(@Nonnull IProject project, @Nonnull IFolder[] libraryFolders) {
		this.project = project;
		Preconditions.checkNotNull(project);

		this.libraryFolders = libraryFolders;
		Preconditions.checkNotNull(libraryFolders);

		// Libraries Owner Project
		Set<IProject> set = Sets.newHashSet();
		for (IFolder folder : libraryFolders) {
			set.add(folder.getProject());
		}
		this.libraryOwnerProjects = Collections.unmodifiableSet(set);

		// Throws IllegalStateException if the project already has a model; getOrCreateModel
		// removes an old one first.
		Preconditions.checkState(!MODELS.containsKey(project));
		MODELS.put(project, this);
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public Collection<? extends ICodeUnit> getLibraries() {
		return getLibrariesMap().values();
	}

	@Override
	public ICodeUnit getLibrary(IFile file) {
		String qualifiedName = getLibraryName(file);
		return getLibrary(qualifiedName);
	}

	@Override
	public ICodeUnit getLibrary(String qualifiedName) {
		return getLibrariesMap().get(qualifiedName);
	}

	@Override
	public String getLibraryName(IFile sourceFile) {
		// Only .groovy files can be libraries, and with no library folders nothing qualifies.
		if (sourceFile == null 
			|| libraryFolders.length == 0 
			|| !"groovy".equals(sourceFile.getFileExtension())) {
			return null;
		}
		
		IPath sourceFileFullPath = sourceFile.getFullPath();
		IPath sourceFileRelPath  = sourceFile.getProjectRelativePath();
		IPath libraryFolderFullPath = null;
		// The first folder whose full path contains the file wins and ends the loop.
		for (IFolder libraryFolder : libraryFolders) {
			libraryFolderFullPath = libraryFolder.getFullPath();
			if (libraryFolderFullPath.isPrefixOf(sourceFileFullPath)) {
				break;
			} else {
				// When the file lies in another project at the same relative path as a library
				// folder and that folder's project has a file at that path, the method returns
				// null.
				if (libraryFolder.getProjectRelativePath().isPrefixOf(sourceFileRelPath)) {
					IFile f = libraryFolder.getProject().getFile(sourceFileRelPath);
					if (f!=null && f.exists()) {
						return null;
					}
				}
				libraryFolderFullPath = null;
			}
		}

		if (libraryFolderFullPath!=null) {
			// Example: folder /p/lib and file /p/lib/a/b/util.groovy leave "a/b/util.groovy",
			// cutting the extension gives "a/b/util", and the result is "a.b.util".
			String qn = sourceFileFullPath.removeFirstSegments(libraryFolderFullPath.segmentCount()).toString();
			int dotPos = qn.lastIndexOf('.');
			Preconditions.checkState(dotPos>0);
			qn = qn.substring(0, dotPos);
			
			// A dot left in the path, as in "x.y.groovy" or a subfolder "a.b", would clash with
			// the dotted form, so such files get no name.
			if (qn.indexOf('.')>=0) {
				return null;
			}
			
			return qn.replace('/', '.');
		}
		
		return null;
	}

	private synchronized Map<String, CodeUnit> getLibrariesMap() {
		if (libraries == null) {
			libraries = Maps.newHashMap();

			if (libraryFolders.length == 0) {
				return libraries;
			}

			try {
				IResourceVisitor resourceVisitor = new IResourceVisitor() {

					@Override
					public boolean visit(IResource resource) throws CoreException {
						// Containers return true so the walk descends; each file is checked and
						// the walk stops there.
						if (!(resource instanceof IFile)) {
							return true;
						}

						IFile file = (IFile) resource;
						String qualifiedName = getLibraryName(file);
						if (!Strings.isNullOrEmpty(qualifiedName)) {
							libraries.put(qualifiedName, new CodeUnit(file, qualifiedName));
						}

						return false;
					}

				};

				for (IFolder libraryFolder : libraryFolders) {
					try {
						// A CoreException on one folder is dropped so the remaining folders are
						// still scanned.
						libraryFolder.accept(resourceVisitor);
					} catch (CoreException e) {
					}
				}
			} catch (Throwable e) {
				Logs.logError(e, MFPlugin.getDefault().getBundle());
			}
		}
		return libraries;
	}

	public static GroovyModel getOrCreateModel(@Nonnull IProject project, @Nonnull IFolder[] libraryFolders) {
		GroovyModel model = MODELS.get(project);
		if (model != null) {
			// Arrays.equals compares the folders in order, so the same folders in another order
			// also build a new model.
			if (Arrays.equals(model.libraryFolders, libraryFolders)) {
				return model;
			} else {
				// The old model is removed so the constructor's registry check passes.
				MODELS.remove(project);
			}
		}
		return new GroovyModel(project, libraryFolders);
	}

	static GroovyModel getModel(IProject project) {
		// Null when no model was created for the project; CodeUnit then skips included libraries.
		return MODELS.get(project);
	}

}
