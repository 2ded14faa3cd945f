/*
 * Maps a path relative to a style to the object the explorer shows for it. A workspace style gives
 * an Eclipse file or folder, and any other style gives a java.io.File under its absolute path.
 */
package com.cyderex.ide.styles.ui.viewers;

import java.io.File;

import com.cyderex.ide.styles.core.IStyleProject;

/**
 * The files of a style as the explorer shows them: workspace resources for a workspace style,
 * java.io files for an installed one.
 */
final class StyleResources {

	private StyleResources() {
	}

	/** The file or folder at a path (relative, with '/') in the style. */
	static Object get(IStyleProject styleProject, String relativePath, boolean folder) {
		// The folder flag matters only for workspace styles. For others, files and folders are
		// both java.io.File.
		if (styleProject.isWorkspaceProject()) {
			return folder ? styleProject.getProject().getFolder(relativePath) : styleProject.getProject().getFile(relativePath);
		}
		return new File(styleProject.getAbsolutePath(), relativePath);
	}
}
