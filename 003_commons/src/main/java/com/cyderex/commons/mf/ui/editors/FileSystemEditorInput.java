/*
 * Presents a file store as a storage editor input for files outside the workspace. getStorage
 * wraps the store in an IStorage whose contents, name, path and read-only flag come from the store
 * and the constructor flag. Equality and hash follow the store alone, and the input is not
 * persistable.
 */
package com.cyderex.commons.mf.ui.editors;

import java.io.InputStream;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * An editor input on a file outside the workspace (e.g. a file of an installed plug-in), read
 * through its file store; with readOnly, editors open it read-only.
 */
public class FileSystemEditorInput extends PlatformObject implements IStorageEditorInput {

	private final IFileStore fileStore;
	private final boolean readOnly;

	public FileSystemEditorInput(IFileStore fileStore, boolean readOnly) {
		this.fileStore = fileStore;
		this.readOnly = readOnly;
	}

	/**
	 * Each call builds a new storage object over the same store.
	 */
	public IStorage getStorage() throws CoreException {
		return new IStorage() {
			public InputStream getContents() throws CoreException {
				// Opens a new stream on each call, with no options and no progress monitor. The
				// caller must close it.
				return fileStore.openInputStream(0, null);
			}

			public IPath getFullPath() {
				// Built from the path part of the store's URI, so it holds the decoded file system
				// path.
				return new Path(fileStore.toURI().getPath());
			}

			public String getName() {
				return fileStore.getName();
			}

			public boolean isReadOnly() {
				// The flag given to the constructor is the only source of read-only state.
				return readOnly;
			}

			public <T> T getAdapter(Class<T> adapter) {
				// This storage offers no adapters.
				return null;
			}
		};
	}

	/** The default editor of the file's name, else the text editor. */
	public String getEditorId(IFileStore store, IWorkbench workbench) {
		// Looked up by file name, so the registry's extension mappings decide the editor.
		IEditorDescriptor descriptor = workbench.getEditorRegistry().getDefaultEditor(store.getName());
		// Without a registered default, the file opens in the platform text editor.
		return descriptor != null ? descriptor.getId() : EditorsUI.DEFAULT_TEXT_EDITOR_ID;
	}

	public boolean exists() {
		// Queries the file system on every call, so a file deleted after opening reports false.
		return fileStore.fetchInfo().exists();
	}

	public ImageDescriptor getImageDescriptor() {
		// No image of its own.
		return null;
	}

	public String getName() {
		return fileStore.getName();
	}

	public IPersistableElement getPersistable() {
		// With no persistable element, the workbench does not restore this input across sessions.
		return null;
	}

	public String getToolTipText() {
		// The store's string form, typically its location, tells apart files that share a name.
		return fileStore.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// The read-only flag is ignored, so two inputs on one file are equal and the workbench
		// reuses the editor already open on it.
		return obj instanceof FileSystemEditorInput && fileStore.equals(((FileSystemEditorInput) obj).fileStore);
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the store.
		return fileStore.hashCode();
	}
}
