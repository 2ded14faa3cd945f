/*
 * Bridges workspace files to Guava byte and char sources and sinks, and creates or refreshes
 * folders. Reads stream the file contents anew each time a stream is opened. Writes are buffered
 * in memory and handed to writeFile when the writer closes, and writeFile calls createFolders so a
 * new file gets its missing parent folders. Workspace CoreExceptions become the cause of
 * IOExceptions wherever Guava's I/O contract needs one, and a null progress monitor is replaced by
 * an empty one.
 */
package com.cyderex.commons.eclipse.core.resources;

import com.google.common.io.ByteSource;
import com.google.common.io.CharSink;
import com.google.common.io.CharSource;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Workspace helpers: files as Guava sources and sinks, folder creation.
 */
public final class Workspaces {

	private Workspaces() {
	}

	public static IWorkspaceRoot getRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	/**
	 * Returns the resources of the paths that exist in the workspace, in the order of the paths.
	 */
	public static Set<IResource> getExistingResources(Collection<IPath> paths) {
		IWorkspaceRoot root = getRoot();
		Set<IResource> resources = new LinkedHashSet<IResource>();
		for (IPath path : paths) {
			// findMember gives null for paths with no resource, and the exists check drops handles
			// whose resource is gone. The LinkedHashSet keeps the path order and keeps a resource
			// only once when two paths name it.
			IResource resource = root.findMember(path);
			if (resource != null && resource.exists()) {
				resources.add(resource);
			}
		}
		return resources;
	}

	/**
	 * The bytes of the file, read anew on each stream; a {@link CoreException} comes as the cause of
	 * an {@link IOException}.
	 */
	public static ByteSource asByteSource(final IFile file) {
		return new ByteSource() {
			@Override
			public InputStream openStream() throws IOException {
				try {
					// Passing true forces the read even when the file is out of sync with the file
					// system.
					return file.getContents(true);
				} catch (CoreException e) {
					throw new IOException(e.toString(), e);
				}
			}
		};
	}

	/**
	 * The text of the file in its charset.
	 */
	public static CharSource asCharSource(final IFile file) {
		return new CharSource() {
			@Override
			public Reader openStream() throws IOException {
				// The charset is looked up on each open, so a changed file charset applies to the
				// next read; an unknown charset name fails there.
				return asByteSource(file).asCharSource(charset(file)).openStream();
			}
		};
	}

	/**
	 * Writes text to the file in the charset; the file is created or replaced when the writer is
	 * closed.
	 */
	public static CharSink asCharSink(final IFile file, final String charset) {
		return new CharSink() {
			@Override
			public Writer openStream() throws IOException {
				// The writer encodes into an in-memory buffer; nothing reaches the workspace until
				// close.
				return new OutputStreamWriter(new ByteArrayOutputStream() {
					private boolean closed;

					@Override
					public void close() throws IOException {
						// Closing the OutputStreamWriter closes this buffer, and a second close
						// must not write the file again, hence the flag.
						if (closed) {
							return;
						}
						closed = true;
						try {
							// The whole buffered text goes to writeFile with an empty monitor,
							// which replaces or creates the file.
							writeFile(file, ByteSource.wrap(toByteArray()), null);
						} catch (CoreException e) {
							throw new IOException(e.toString(), e);
						}
					}
				}, Charset.forName(charset));
			}
		};
	}

	/**
	 * Creates the file or replaces its contents (keeping the history), creating missing parent
	 * folders.
	 */
	public static void writeFile(IFile file, ByteSource source, @Nullable IProgressMonitor monitor)
			throws IOException, CoreException {
		monitor = ProgressMonitors.monitorFor(monitor);
		// The source is read fully before the workspace is touched, so a failing read leaves the
		// file unchanged.
		InputStream in = new ByteArrayInputStream(source.read());
		if (file.exists()) {
			// FORCE writes even when the file is out of sync; KEEP_HISTORY keeps the old contents
			// in local history.
			file.setContents(in, IResource.FORCE | IResource.KEEP_HISTORY, monitor);
		} else {
			createFolders(file, monitor);
			file.create(in, IResource.FORCE, monitor);
		}
	}

	/**
	 * Creates the missing parent folders of the resource.
	 */
	public static void createFolders(IResource resource, @Nullable IProgressMonitor monitor) throws CoreException {
		IContainer parent = resource.getParent();
		// Recursion stops at the first parent that already exists or is not a folder (a project or
		// the root). The recursive call comes before create, so for a/b/c.txt with a and b
		// missing, a is created before b.
		if (parent instanceof IFolder && !parent.exists()) {
			createFolders(parent, monitor);
			((IFolder) parent).create(IResource.FORCE, true, ProgressMonitors.monitorFor(monitor));
		}
	}

	/**
	 * Refreshes the folder when it exists, else creates it with its missing parents.
	 */
	public static void createOrRefresh(IFolder folder, @Nullable IProgressMonitor monitor) throws CoreException {
		monitor = ProgressMonitors.monitorFor(monitor);
		if (folder.exists()) {
			// An existing folder is refreshed with all its descendants instead of being created.
			folder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} else {
			createFolders(folder, monitor);
			folder.create(IResource.FORCE, true, monitor);
		}
	}

	private static Charset charset(IFile file) throws IOException {
		try {
			// getCharset gives the charset the file uses, including one it inherits when it has
			// none of its own.
			return Charset.forName(file.getCharset());
		} catch (CoreException e) {
			throw new IOException(e.toString(), e);
		}
	}
}
