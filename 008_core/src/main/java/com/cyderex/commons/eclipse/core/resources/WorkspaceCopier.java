/*
 * Gathers files from one of four source trees (an OSGi bundle, a workspace container, a
 * file-system directory or a zip container) and writes them into a workspace project or folder.
 * Each subclass only supplies an iterator of Source pairs, each a byte source plus a path relative
 * to its start point. The shared copyTo turns each path into a file under the target root and runs
 * it through filtering, file adaptation, the .project check, the same-contents check, listener
 * notification and the optional content decorator. The option setters change copier state and
 * return the same instance, so they must all be called before copyTo; recurse is read when
 * iterator() runs inside copyTo.
 */
package com.cyderex.commons.eclipse.core.resources;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ComputationException;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.cyderex.commons.base.zip.ZipContainerEntry;
import com.cyderex.commons.base.zip.ZipFileEntry;
import com.cyderex.commons.base.zip.ZipFolderEntry;
import com.cyderex.commons.base.zip.ZipResource;
import com.cyderex.commons.base.zip.ZipResourceEntry;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public abstract class WorkspaceCopier {

    /**
     * Transforms a file's bytes just before they are compared or written; returning null means the
     * file is not written, and such a file is never skipped as unchanged.
     */
    public interface ContentDecorator {
        public ByteSource decorate(ByteSource input, IFile targetFile)
            throws IOException, CoreException;
    }

    /**
     * Receives copy events; attach one with listener(), and without one no events are sent.
     */
    public interface Listener {

        /**
         * Called for each file that passes the filter, the .project check and the same-contents
         * check, before the write and also in simulation mode.
         */
        void aboutToWrite(IFile targetFile);

        /**
         * Called once at the end of copyTo, from a finally block, so it also runs when a copy
         * fails.
         */
        void finished();

    }

    /**
     * One file to copy, as emitted by a subclass iterator.
     */
    private static final class Source {

        private final ByteSource input;

        /**
         * Relative to the copier's start point; copy resolves it against the target root.
         */
        private final String path;

        /**
         * Creates a new source.
         *
         * @param input
         * @param path
         */
        public Source(ByteSource input, String path) {
            this.input = input;
            this.path = path;
        }

    }

    /**
     * Copy from bundle.
     */
    private static class FromBundle extends WorkspaceCopier {

        private final Bundle bundle;

        private final String startPath;

        /**
         * Creates a new workspace copy from bundle.
         *
         * @param bundle
         * @param startPath
         */
        public FromBundle(Bundle bundle, String startPath) {
            this.bundle = bundle;
            this.startPath = startPath;
        }

        @Override
        public Iterator<Source> iterator() {
            // This URL's path length becomes the prefix cut off every found entry.
            final URL startURL = bundle.getEntry(startPath);
            // The file pattern "*" matches every entry; the recurse flag decides whether
            // subfolders are searched too.
            final Enumeration<?> urls = bundle.findEntries(startPath, "*",
                isRecurse());
            if (urls == null) {
                return ImmutableSet.<Source> of().iterator();
            }
            // Example: if the start URL path is "/templates/" (11 chars), entry
            // "/templates/a/b.txt" yields "a/b.txt".
            final int pathPrefixLength = startURL.getPath().length();
            return new AbstractIterator<Source>() {

                @Override
                protected Source computeNext() {
                    while (true) {
                        if (!urls.hasMoreElements()) {
                            return endOfData();
                        }
                        URL url = (URL) urls.nextElement();
                        String path = url.getPath().substring(pathPrefixLength);
                        // Paths ending in "/" are folder entries, and anything under a CVS folder
                        // is dropped; both cases loop on to the next entry.
                        if (!path.endsWith("/") && !path.contains("/CVS/")) {
                            return new Source(Resources.asByteSource(url), path);
                        }
                    }
                }
            };
        }

    }

    /**
     * Copy from a workspace container.
     */
    private static class FromWorkspace extends WorkspaceCopier {

        final IContainer container;

        public FromWorkspace(IContainer container) {
            this.container = container;
        }

        @Override
        public Iterator<Source> iterator() {
            if (isRecurse()) {
                return new AbstractIterator<Source>() {

                    // Depth-first walk: containers are popped and their members pushed, so
                    // siblings come out in reverse member order.
                    private final Stack<IResource> resources = new Stack<IResource>();
                    {
                        resources.add(container);
                    }

                    @Override
                    protected Source computeNext() {
                        while (!resources.isEmpty()) {
                            IResource res = resources.pop();
                            if (WorkspacePredicates.isFolder().apply(res)) {
                                try {
                                    for (IResource member : ((IContainer) res).members()) {
                                        resources.push(member);
                                    }
                                } catch (CoreException e) {
                                    // CoreException is checked, so it is wrapped in an unchecked
                                    // exception that propagates out of copyTo while the source
                                    // list is built.
                                    throw new ComputationException(e);
                                }
                            } else if (WorkspacePredicates.isProject().apply(
                                res)) {
                                try {
                                    for (IResource member : ((IContainer) res).members()) {
                                        resources.push(member);
                                    }
                                } catch (CoreException e) {
                                    throw new ComputationException(e);
                                }
                            } else if (WorkspacePredicates.isFile().apply(res)) {
                                // Example: container "src" (3 chars) and file "src/a/B.java" give
                                // "/a/B.java"; for a project the prefix is empty and the whole
                                // project-relative path is kept.
                                int pathPrefixLength = container.getProjectRelativePath()
                                    .toString().length();
                                String path = res.getProjectRelativePath()
                                    .toString().substring(pathPrefixLength);
                                return new Source(
                                    Workspaces.asByteSource((IFile) res), path);
                            }
                        }
                        // Resources that are not files, folders or projects (such as the root) are
                        // neither emitted nor expanded.
                        return endOfData();
                    }
                };
            } else {
                IResource[] members;
                try {
                    // Members are read eagerly, when iterator() is called, and only direct file
                    // members are emitted.
                    members = container.members();
                } catch (CoreException e) {
                    throw new ComputationException(e);
                }
                return new AbstractIterator<Source>() {
                    private int index = 0;

                    protected Source computeNext() {
                        while (true) {
                            if (index >= members.length) {
                                return endOfData();
                            }
                            IResource res = members[index++];
                            if (WorkspacePredicates.isFile().apply(res)) {
                                int pathPrefixLength = container.getProjectRelativePath()
                                    .toString().length();
                                String path = res.getProjectRelativePath()
                                    .toString().substring(pathPrefixLength);
                                return new Source(
                                    Workspaces.asByteSource((IFile) res), path);
                            }
                        }

                    };
                };
            }
        }
    }

    private static class FromFileSystem extends WorkspaceCopier {

        final File dir;

        /**
         * Computed eagerly from the canonical path, so a directory whose canonical path cannot be
         * resolved fails at construction with an unchecked exception.
         */
        final int pathPrefixLength;

        public FromFileSystem(File dir) {
            this.dir = dir;
            try {
                this.pathPrefixLength = dir.getCanonicalPath().length();
            } catch (IOException e) {
                throw new ComputationException(e);
            }
        }

        @Override
        public Iterator<Source> iterator() {
            return new AbstractIterator<Source>() {
                // The starting directory is always expanded; without recurse only plain-file
                // children are pushed, so subdirectories are never entered.
                private final Stack<File> files = new Stack<File>();
                {
                    files.add(dir);
                }

                @Override
                protected Source computeNext() {
                    while (!files.isEmpty()) {
                        File res = files.pop();
                        if (res.isDirectory()) {
                            File[] childFiles = res.listFiles();
                            // listFiles returns null when the directory cannot be listed; such a
                            // directory adds nothing.
                            if (childFiles != null) {
                                for (File childFile : childFiles) {
                                    if (isRecurse() || childFile.isFile()) {
                                        files.push(childFile);
                                    }
                                }
                            }
                        } else if (res.isFile()) {
                            try {
                                // Example: dir "/tmp/x" (6 chars) and file "/tmp/x/a/b.txt" give
                                // "/a/b.txt".
                                String path = res.getCanonicalPath().substring(
                                    pathPrefixLength);
                                return new Source(Files.asByteSource(res), path);
                            } catch (IOException e) {
                                throw new ComputationException(e);
                            }
                        }
                    }
                    return endOfData();
                }
            };
        }
    }

    /**
     * Copy from zip.
     */
    private static class FromZip extends WorkspaceCopier {

        final ZipContainerEntry container;

        public FromZip(ZipContainerEntry container) {
            this.container = container;
        }

        @Override
        public Iterator<Source> iterator() {
            if (isRecurse()) {
                return new AbstractIterator<Source>() {

                    private final Stack<ZipResourceEntry> resources = new Stack<ZipResourceEntry>();
                    {
                        resources.add(container);
                    }

                    @Override
                    protected Source computeNext() {
                        while (!resources.isEmpty()) {
                            ZipResourceEntry res = resources.pop();
                            // Folder entries and the zip root (ZipResource) are both expanded
                            // through their children; only ZipFileEntry instances produce sources.
                            if (res instanceof ZipFolderEntry) {
                                for (ZipResourceEntry child : ((ZipContainerEntry) res)
                                    .getChildren()) {
                                    resources.push(child);
                                }
                            } else if (res instanceof ZipResource) {
                                for (ZipResourceEntry child : ((ZipContainerEntry) res)
                                    .getChildren()) {
                                    resources.push(child);
                                }
                            } else if (res instanceof ZipFileEntry) {
                                // The path prefix is the starting container's path, not the
                                // entry's parent, so nested files keep their folder structure.
                                int pathPrefixLength = container.getPath()
                                    .length();
                                String path = res.getPath().substring(
                                    pathPrefixLength);
                                return new Source(((ZipFileEntry) res)
                                    .asByteSource(), path);
                            }
                        }
                        return endOfData();
                    }
                };
            } else {
                // Only direct children are inspected without recurse; folder children are skipped.
                final List<ZipResourceEntry> members = container.getChildren();
                return new AbstractIterator<Source>() {
                    private int index = 0;

                    protected Source computeNext() {
                        while (true) {
                            if (index >= members.size()) {
                                return endOfData();
                            }
                            ZipResourceEntry res = members.get(index++);
                            if (res instanceof ZipFileEntry) {
                                int pathPrefixLength = container.getPath()
                                    .length();
                                String path = res.getPath().substring(
                                    pathPrefixLength);
                                return new Source(((ZipFileEntry) res)
                                    .asByteSource(), path);
                            }
                        }

                    };
                };
            }
        }
    }

    /**
     * Project-relative path compared against each adapted target when ignoreProjectDescription is
     * set.
     */
    private static final IPath DOT_PROJECT_REL_PATH = new Path(".project");

    /**
     * Copy from a bundle.
     *
     * @param bundle
     * @param startPath
     *
     * @return the workspace copier
     */
    public static WorkspaceCopier fromBundle(Bundle bundle, String startPath) {
        return new FromBundle(bundle, startPath);
    }

    /**
     * Copy from the specified workspace container.
     *
     * @param container
     *
     * @return the workspace copier
     */
    public static WorkspaceCopier fromWorkspace(IContainer container) {
        return new FromWorkspace(container);
    }

    /**
     * Copy from the file system.
     *
     * @param dir
     *
     * @return a new workspace copier
     */
    public static WorkspaceCopier fromFileSystem(File dir) {
        return new FromFileSystem(dir);
    }

    /**
     * Copy from a zip container.
     *
     * @param container
     *
     * @return a new workspace copier
     */
    public static WorkspaceCopier fromZip(ZipContainerEntry container) {
        return new FromZip(container);
    }

    /**
     * Read through isRecurse() by the subclass iterators.
     */
    private boolean recurse = false;

    private boolean ignoreProjectDescription = false;

    /**
     * Default accepts every target; tested against the target file before fileAdapter runs.
     */
    private Predicate<IResource> filter = Predicates.alwaysTrue();

    private Listener listener;

    private ContentDecorator contentDecorator;

    /**
     * Default is identity; a null result falls back to the unadapted file.
     */
    private Function<IFile, IFile> fileAdapter = Functions.identity();

    /**
     * When set, no folders are created and nothing is written, but the filter, the same-contents
     * check and listener events still run.
     */
    private boolean simulation;

    /**
     * When set, files whose existing contents already match (after decoration) are neither written
     * nor reported to the listener.
     */
    private boolean skipSameContents;

    /**
     * Recurse entries.
     *
     * @return the workspace copier
     */
    public final WorkspaceCopier recurse() {
        // There is no way to clear this flag or the others set below; each setter returns the same
        // copier for chaining.
        this.recurse = true;
        return this;
    }

    /**
     * The project description will be ignored.
     * 
     * @return the workspace copier
     */
    public final WorkspaceCopier ignoreProjectDescription() {
        this.ignoreProjectDescription = true;
        return this;
    }
    
    /**
     * Skip entries with the same contents.
     *
     * @return the workspace copier
     */
    public final WorkspaceCopier skipSameContents() {
        this.skipSameContents = true;
        return this;
    }

    /**
     * Skip the actual copy, just simulate.
     *
     * @return the workspace copier
     */
    public final WorkspaceCopier simulation() {
        this.simulation = true;
        return this;
    }

    final boolean isRecurse() {
        return recurse;
    }

    final boolean isIgnoreProjectDescription() {
        return ignoreProjectDescription;
    }
    
    /**
     * Filter resources,
     *
     * @param filter
     *
     * @return the workspace copier
     */
    public final WorkspaceCopier filter(Predicate<IResource> filter) {
        // Replaces the previous filter rather than combining with it; the filter sees the target
        // IFile, not the source.
        this.filter = filter;
        return this;
    }

    /**
     * Listen for copy events.
     *
     * @param listener
     *
     * @return the workspace copier
     */
    public final WorkspaceCopier listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Sets a content decorator.
     *
     * @param contentDecorator
     *
     * @return the workspace copier
     */
    public final WorkspaceCopier contentDecorator(
        ContentDecorator contentDecorator) {
        this.contentDecorator = contentDecorator;
        return this;
    }

    /**
     * Sets a file adapter to use obtaining the target files.
     *
     * @param fileAdapter
     *
     * @return the workspace copier
     */
    public final WorkspaceCopier fileAdapter(Function<IFile, IFile> fileAdapter) {
        this.fileAdapter = fileAdapter;
        return this;
    }

    /**
     * Copies to the specified target root.
     * 
     * @param targetRoot
     * @param monitor
     * @throws IOException
     * @throws CoreException
     */
    public final void copyTo(IContainer targetRoot, IProgressMonitor monitor)
        throws IOException, CoreException {
        // Fails with IllegalArgumentException for the workspace root or a file.
        Preconditions.checkArgument(WorkspacePredicates.isProject().apply(
            targetRoot)
            || WorkspacePredicates.isFolder().apply(targetRoot),
            "The target container must be a project or a folder");
        // All sources are collected first so the task size equals the file count; a failure here
        // happens before the try, so listener.finished is not called.
        List<Source> sources = Lists.newArrayList(iterator());
        monitor = ProgressMonitors.monitorFor(monitor);
        monitor.beginTask("Copying", sources.size());
        try {
            for (Source source : sources) {
                // Each file gets one unit of work, whether it is written, skipped or filtered out.
                copy(source, targetRoot, ProgressMonitors.subMonitorFor(
                    monitor, 1));
            }
        } finally {
            if (listener != null) {
                listener.finished();
            }
            monitor.done();
        }
    }

    private void copy(Source source, IContainer targetRoot,
        IProgressMonitor monitor) throws IOException, CoreException {
        // The source path is resolved under the target root, keeping the relative folder structure
        // of the source.
        IFile targetFile = targetRoot.getFile(new Path(source.path));
        if (!filter.apply(targetFile)) {
            return;
        }
        targetFile = MoreObjects.firstNonNull(
            fileAdapter.apply(targetFile), targetFile);

        // Checked after adaptation, so a file adapted to or from ".project" is judged by its final
        // location.
        if (targetFile.getProjectRelativePath().equals(DOT_PROJECT_REL_PATH) && ignoreProjectDescription) {
        	return;
        }
        
        if (!simulation) {
            // Parent folders are created before the same-contents check, so they exist even when
            // the file itself ends up skipped.
            Workspaces.createFolders(targetFile, null);
        }
        boolean skip = skipSameContents
             && hasSameContents(source, targetFile);
        if (skip) {
            return;
        }
        if (listener != null) {
            listener.aboutToWrite(targetFile);
        }
        if (!simulation) {
            if (contentDecorator != null) {
                // In hasSameContents the decorator has already been called once for this file when
                // skipSameContents is set, so it may run twice per file.
                ByteSource decoratedInput = contentDecorator.decorate(
                    source.input, targetFile);
                // A null decoration suppresses the write after the listener has already been told
                // about it.
                if (decoratedInput != null) {
                    Workspaces.writeFile(targetFile, decoratedInput, monitor);
                }
            } else {
                Workspaces.writeFile(targetFile, source.input, monitor);
            }
        }
    }

    private boolean hasSameContents(Source source, IFile targetFile)
        throws IOException, CoreException {
        // A missing target never counts as unchanged, so it is always written.
        if (!targetFile.exists()) {
            return false;
        }
        if (contentDecorator != null) {
            ByteSource decoratedInput = contentDecorator.decorate(source.input,
                targetFile);
            if (decoratedInput == null) {
                return false;
            } else {
                // Compares the decorated bytes, the ones that would be written, against the
                // current file contents.
                return decoratedInput.contentEquals(Workspaces
                    .asByteSource(targetFile));
            }
        } else {
            return source.input.contentEquals(Workspaces
                .asByteSource(targetFile));
        }
    }

    /**
     * Called once per copyTo; each subclass reads its options here, so they must be set first.
     */
    abstract Iterator<Source> iterator();

}
