package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.startup.commons.resources.FileSystemStorage;

import java.io.File;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

/**
 * Editor input over a plain file-system file rather than a workspace resource.
 */
public class TemplateEditorInput implements IStorageEditorInput {
	
	/**
	 * Maps the storage path to the text shown as the tooltip. DEFAULT shows the full path string.
	 */
	public  interface ITemplateEditorPerceivedPathProvider {
		public String getPerceivedPath(IPath path);
		public static ITemplateEditorPerceivedPathProvider DEFAULT = new ITemplateEditorPerceivedPathProvider() {
			public String getPerceivedPath(IPath path) {
				return path.toString();
			}
		};
	};

	// ==============================
	// Protected Attributes
	// ==============================

	protected final File file;

	// ==============================
	// Private Attributes
	// ==============================

	private final FileSystemStorage storage;
	
	private final String perceivedPath;

	// ==============================
	// Public Constructors
	// ==============================

	public TemplateEditorInput(File file, ITemplateEditorPerceivedPathProvider perceivedPathProvider) {
		this.file = file;
		storage = new FileSystemStorage(file);
		// The perceived path is computed once here. Later changes in the provider's answer are not
		// reflected.
		perceivedPath = perceivedPathProvider.getPerceivedPath(storage.getFullPath());

	}

	// ==============================
	// Implemented/Overridden Methods
	// ==============================

	public IStorage getStorage() throws CoreException {
		return storage;
	}

	public boolean exists() {
		// Always reports existence without checking the file on disk.
		return true;
	}

	public ImageDescriptor getImageDescriptor() {
		return MFImages.TEMPLATE.getDescriptor();
	}

	public String getName() {
		return storage.getName();
	}

	public IPersistableElement getPersistable() {
		// Returning null means the workbench cannot persist this input, so the editor is not
		// restored across sessions.
		return null;
	}

	public String getToolTipText() {
		return perceivedPath;
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TemplateEditorInput)) {
			return false;
		}
		TemplateEditorInput other = (TemplateEditorInput) obj;
		// Equality depends only on the file. Two inputs on the same file are equal even if their
		// perceived paths differ.
		return file.equals(other.file);
	}

	public File getFile() {
		return file;
	}


}
