/*
 * Editor input that reads Layout.xml from a style's directory through an IStorage, for a style
 * outside the workspace. Every call rebuilds the file from the style's absolute path. The storage
 * reports itself read-only, and the input has no persistable element. Two inputs are equal when
 * their styles are equal, so opening the same style again matches the existing input.
 */
package com.cyderex.ide.styles.editors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.IStyleProject;

/**
 * The Layout.xml of a style outside the workspace, read-only.
 */
public class LayoutConfigurationEditorInput extends PlatformObject implements IStorageEditorInput {

	private final IStyleProject styleProject;

	public LayoutConfigurationEditorInput(IStyleProject styleProject) {
		this.styleProject = styleProject;
	}

	public IStyleProject getStyleProject() {
		return styleProject;
	}

	private File getFile() {
		return new File(styleProject.getAbsolutePath(), "Layout.xml"); //$NON-NLS-1$
	}

	public IStorage getStorage() throws CoreException {
		return new IStorage() {
			public InputStream getContents() throws CoreException {
				try {
					return new FileInputStream(getFile());
				} catch (FileNotFoundException e) {
					// A missing file becomes a CoreException when the editor reads the contents;
					// exists() can be checked first.
					throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.styles", "Unable to read " + getFile(), e)); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			public IPath getFullPath() {
				// This is an absolute file-system path, not a workspace path.
				return new Path(getFile().getAbsolutePath());
			}

			public String getName() {
				return getFile().getName();
			}

			public boolean isReadOnly() {
				return true;
			}

			public <T> T getAdapter(Class<T> adapter) {
				return null;
			}
		};
	}

	public boolean exists() {
		return getFile().isFile();
	}

	public ImageDescriptor getImageDescriptor() {
		return StylesImages.getDescriptor(StylesImages.Key.STYLE);
	}

	public String getName() {
		return styleProject.getName();
	}

	public IPersistableElement getPersistable() {
		// With no persistable element, the workbench does not store this input when it saves its
		// state.
		return null;
	}

	public String getToolTipText() {
		// Style Default gives the tooltip Default/Layout.xml.
		return styleProject.getName() + "/Layout.xml"; //$NON-NLS-1$
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LayoutConfigurationEditorInput
				&& styleProject.equals(((LayoutConfigurationEditorInput) obj).styleProject);
	}

	@Override
	public int hashCode() {
		return styleProject.hashCode();
	}
}
