/*
 * Editor input that wraps a local file as storage and shows a tooltip path computed once, at
 * construction, by a pluggable provider. By default that provider rewrites paths below folders
 * registered with addImportedPath so they start with the registered name. Equality depends only on
 * the wrapped file, so inputs built with different providers for the same file compare equal.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.startup.commons.resources.FileSystemStorage;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

public class TemplateEditorInput implements IStorageEditorInput {
	
	/**
	 * Turns a storage's full path into the tooltip text; DEFAULT returns the path's string form
	 * unchanged.
	 */
	public  interface ITemplateEditorPerceivedPathProvider {
		public String getPerceivedPath(IPath path);
		public static ITemplateEditorPerceivedPathProvider DEFAULT = new ITemplateEditorPerceivedPathProvider() {
			public String getPerceivedPath(IPath path) {
				return path.toString();
			}
		};
	};

	/**
	 * Folders outside the workspace registered under a name: a file below one of them is shown as
	 * that name followed by its path inside the folder; any other file by its full path.
	 */
	private static final Map<IPath, String> IMPORTED_PATHS = new ConcurrentHashMap<IPath, String>();

	/**
	 * Example: with "/opt/lib" registered as "shared", "/opt/lib/a/b.template" drops its 2 leading
	 * segments and becomes "shared/a/b.template". Unmatched paths keep their full form. If nested
	 * registered folders both match, the concurrent map's iteration order decides which name is
	 * used.
	 */
	private static final ITemplateEditorPerceivedPathProvider IMPORTED_PATHS_PROVIDER = new ITemplateEditorPerceivedPathProvider() {
		public String getPerceivedPath(IPath path) {
			for (Map.Entry<IPath, String> entry : IMPORTED_PATHS.entrySet()) {
				if (entry.getKey().isPrefixOf(path)) {
					return new Path(entry.getValue()).append(path.removeFirstSegments(entry.getKey().segmentCount())).toString();
				}
			}
			return ITemplateEditorPerceivedPathProvider.DEFAULT.getPerceivedPath(path);
		}
	};

	/**
	 * Registering the same folder again replaces its name; inputs already built keep the text
	 * computed when they were created.
	 */
	public static void addImportedPath(IPath path, String name) {
		IMPORTED_PATHS.put(path, name);
	}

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

	public TemplateEditorInput(File file) {
		this(file, IMPORTED_PATHS_PROVIDER);
	}

	public TemplateEditorInput(File file, ITemplateEditorPerceivedPathProvider perceivedPathProvider) {
		this.file = file;
		storage = new FileSystemStorage(file);
		// Computed once here, so later registrations do not change this input's tooltip.
		perceivedPath = perceivedPathProvider.getPerceivedPath(storage.getFullPath());

	}

	// ==============================
	// Implemented/Overridden Methods
	// ==============================

	public IStorage getStorage() throws CoreException {
		return storage;
	}

	public boolean exists() {
		// Reports existence without checking the file system.
		return true;
	}

	public ImageDescriptor getImageDescriptor() {
		return MFImages.TEMPLATE.getDescriptor();
	}

	public String getName() {
		return storage.getName();
	}

	public IPersistableElement getPersistable() {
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
		// Only the file decides equality; storage and tooltip are ignored.
		return file.equals(other.file);
	}

	public File getFile() {
		return file;
	}


}
