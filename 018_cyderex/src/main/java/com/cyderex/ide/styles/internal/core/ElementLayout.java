/*
 * Immutable layout value built by StyleModel, holding the style, the type, the name and the path
 * relative to the style root. getWorkspaceFile and getFileSystemFile are exclusive: one is always
 * null, chosen by whether the style is a workspace project.
 */
package com.cyderex.ide.styles.internal.core;

import java.io.File;

import org.eclipse.core.resources.IFile;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleProject;

/**
 * A layout template of a style, named "<style>/<path>" (unit layouts: "<style>/<name>").
 */
public class ElementLayout implements IElementLayout {

	private final IStyleProject styleProject;
	private final Type type;
	private final String name;
	/**
	 * Uses '/' separators, as StyleModel builds it, and is resolved against the project or the
	 * style's directory.
	 */
	private final String relativePath;

	ElementLayout(IStyleProject styleProject, Type type, String name, String relativePath) {
		this.styleProject = styleProject;
		this.type = type;
		this.name = name;
		this.relativePath = relativePath;
	}

	public Type getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public IStyleProject getStyleProject() {
		return styleProject;
	}

	public IFile getWorkspaceFile() {
		return styleProject.isWorkspaceProject() ? styleProject.getProject().getFile(relativePath) : null;
	}

	public File getFileSystemFile() {
		return styleProject.isWorkspaceProject() ? null : new File(styleProject.getAbsolutePath(), relativePath);
	}

	@Override
	public String toString() {
		// Viewers that show the layout object directly display its name.
		return name;
	}
}
