/*
 * Keeps one model per project in a static map and lists the groovy library units found under a
 * project-relative library folder. The unit map is built lazily by walking that folder. Adding or
 * removing a file there discards the whole map, while a content change only invalidates that
 * file's cached parse. A single workspace listener, registered when the class loads, routes each
 * project delta to that project's model. A model removes itself from the map when its project is
 * removed. CodeUnit reaches the model through getModel to resolve included libraries by qualified
 * name.
 */
package com.cyderex.commons.internal.mf.ui.groovymodel;

import com.cyderex.commons.mf.ui.groovymodel.ICodeUnit;
import com.cyderex.commons.mf.ui.groovymodel.IGroovyModel;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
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

public class GroovyModel implements IGroovyModel, IResourceDeltaVisitor {

    /**
     * Keyed by project. Constructing a model replaces any earlier entry for the same project.
     */
    private static final Map<IProject, GroovyModel> MODELS = new HashMap<IProject, GroovyModel>();
    /**
     * Only the direct children of the workspace delta are checked. Projects without a registered
     * model are ignored.
     */
    private static final IResourceChangeListener LISTENER = new IResourceChangeListener() {

        @Override
        public void resourceChanged(IResourceChangeEvent event) {
            if (event.getDelta() != null) {
                for (IResourceDelta delta : event.getDelta()
                        .getAffectedChildren()) {
                    IResource resource = delta.getResource();
                    if (resource instanceof IProject) {
                        GroovyModel model = MODELS
                                .get((IProject) resource);
                        if (model != null) {
                            try {
                                // accept walks the project delta, calling this model's visit for
                                // each resource.
                                delta.accept(model);
                            } catch (CoreException e) {
                                WRUIStartupPlugin.logException(e,
                                        "com.cyderex.commons.mf.ui");
                            }
                        }
                    }
                }
            }
        }
    };

    static {
        // The listener is private and is added once per class load; nothing in this class removes
        // it.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(LISTENER);
    }

    private IProject project;
    private IPath libraryPath = null;
    /**
     * Null until first needed, and reset to null whenever a file under the library folder is added
     * or removed.
     */
    private Map<IFile, CodeUnit> libraries = null;

    /**
     * Registering in MODELS here is what lets the listener and getModel find this model.
     */
    public GroovyModel(IProject project, IPath libraryPath) {
        this.project = project;
        this.libraryPath = libraryPath;
        MODELS.put(project, this);
    }

    public IProject getProject() {
        return project;
    }

    /**
     * Without a library path there is no folder to scan, so an empty list is returned.
     */
    public Collection<? extends ICodeUnit> getLibraries() {
        if (libraryPath == null) {
            return new ArrayList<ICodeUnit>(0);
        }
        return getLibrariesMap().values();
    }

    public ICodeUnit getLibrary(IFile file) {
        return getLibrary(getLibraryName(file));
    }

    /**
     * Maps util.text to libraryPath/util/text.groovy and looks that file up in the unit map. Files
     * not in the map give null.
     */
    public ICodeUnit getLibrary(String qualifiedName) {
        IPath path = CodeUnit.computePath(qualifiedName);
        if (path == null) {
            return null;
        }
        IFile libraryFile = project.getFile(libraryPath.append(path));
        if (libraryFile == null) {
            return null;
        }
        return getLibrariesMap().get(libraryFile);
    }

    @Override
    public String getLibraryName(IFile sourceFile) {
        if (sourceFile.getProject().equals(project)) {
            IPath path = sourceFile.getProjectRelativePath();
            if (libraryPath.isPrefixOf(path)) {
                return CodeUnit.computeQualifiedName(path
                        .removeFirstSegments(libraryPath.segmentCount()));
            }
        }
        return null;
    }

    /**
     * Built once under this model's lock. The visitor stops at each .groovy file and descends into
     * everything else. If visiting fails, the CoreException is ignored and the map filled so far
     * stays cached until the next reset.
     */
    private synchronized Map<IFile, CodeUnit> getLibrariesMap() {
        if (libraries == null) {
            libraries = new HashMap<IFile, CodeUnit>();
            try {
                project.getFolder(libraryPath).accept(
                        new IResourceVisitor() {

                            public boolean visit(IResource resource)
                                    throws CoreException {
                                if (resource instanceof IFile
                                        && "groovy"
                                                .equals(((IFile) resource)
                                                        .getFileExtension())) {
                                    libraries.put((IFile) resource,
                                            new CodeUnit((IFile) resource,
                                                    libraryPath));
                                    return false;
                                }
                                return true;
                            }
                        });
            } catch (CoreException e) {
            }
        }
        return libraries;
    }

    @Override
    public IPath getLibraryPath() {
        return libraryPath;
    }

    /**
     * Returns false to stop descending below a handled library file or a removed project, and true
     * otherwise, so folders keep being visited.
     */
    public boolean visit(IResourceDelta delta) throws CoreException {
        if (delta != null) {
            IResource resource = delta.getResource();
            if (resource instanceof IProject
                    && resource.equals(project)) {
                // After removal, getModel returns null for this project, and CodeUnit skips
                // library merging.
                if ((delta.getKind() & IResourceDelta.REMOVED) != 0) {
                    MODELS.remove(project);
                    return false;
                }
            } else if (resource instanceof IFile) {
                IPath filePath = ((IFile) resource)
                        .getProjectRelativePath();
                if (libraryPath.isPrefixOf(filePath)) {
                    CodeUnit library = null;
                    synchronized (this) {
                        // The kinds are tested as bits. Added or removed files discard the whole
                        // map so the next query rescans the folder.
                        if ((delta.getKind() & (IResourceDelta.ADDED | IResourceDelta.REMOVED)) != 0) {
                            libraries = null;
                        } else if ((delta.getKind() & IResourceDelta.CHANGED) != 0
                                && libraries != null) {
                            // A content change only looks up the unit that already exists. Its
                            // invalidate call runs after the model lock is released and takes only
                            // the unit's own lock.
                            library = libraries
                                    .get((IFile) resource);
                        }
                    }
                    if (library != null) {
                        library.invalidate();
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reuses the cached model only if its library path is equal. Otherwise the constructor
     * registers a new model in place of the old one.
     */
    public static GroovyModel getOrCreateModel(IProject project,
            IPath libraryPath) {
        GroovyModel model = MODELS.get(project);
        if (model != null) {
            if (model.getLibraryPath().equals(libraryPath)) {
                return model;
            }
            MODELS.remove(project);
        }
        return new GroovyModel(project, libraryPath);
    }

    /**
     * Returns the already cached model of the given project, without
     * creating a new one.
     *
     * @param project
     * @return the cached model, or <code>null</code> if none exists
     */
    static GroovyModel getModel(IProject project) {
        return MODELS.get(project);
    }
}
