/*
 * Text editor for a style's Layout.xml that can report which style its input belongs to.
 */
package com.cyderex.ide.styles.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.TextEditor;

import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleModelElement;
import com.cyderex.ide.styles.core.IStyleProject;

/**
 * The editor of a style's configuration, its Layout.xml (the linked resources of the generated
 * pages): the workspace file of a style project, or read-only the file of an installed style.
 */
public class LayoutConfigurationEditor extends TextEditor {

	/** The style whose Layout.xml is edited; null when the input belongs to no style. */
	public IStyleProject getStyleProject() {
		IEditorInput input = getEditorInput();
		if (input instanceof LayoutConfigurationEditorInput) {
			// Installed styles arrive as LayoutConfigurationEditorInput, which carries its style.
			return ((LayoutConfigurationEditorInput) input).getStyleProject();
		}
		if (input instanceof IFileEditorInput) {
			IFile file = ((IFileEditorInput) input).getFile();
			// A workspace file is tied to a style only through its project: any file of a project
			// with the style nature maps to that style, not only Layout.xml.
			IStyleModelElement element = StylesPlugin.getStyleModel().getElementByResource(file.getProject());
			return element instanceof IStyleProject ? (IStyleProject) element : null;
		}
		return null;
	}
}
