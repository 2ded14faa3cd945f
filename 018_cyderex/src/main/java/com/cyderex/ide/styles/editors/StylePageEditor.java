/*
 * Opens a style's special page in the template editor. The file path is rebuilt from the page
 * name: the part after the first slash, then the type's suffix and .page. A workspace style opens
 * the project's IFile; an installed style opens a file under its directory.
 */
package com.cyderex.ide.styles.editors;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditorInput;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;

/**
 * The editor of the special pages of a style (<name>.<error|login>.page), templates like the
 * layouts. Pages of an installed style open read-only.
 */
public class StylePageEditor extends TemplateEditor {

	/** Opens a style page in the active page. */
	public static void openStylePage(IStylePage stylePage) {
		IWorkbenchPage page = Workbenches.getActivePage();
		IStyleProject styleProject = stylePage.getStyleProject();
		// Page Default/common/oops of type ERROR gives common/oops.error.page, relative to the
		// style root.
		String path = new StringBuilder(StringUtils.substringAfter(stylePage.getName(), "/")).append('.') //$NON-NLS-1$
				.append(stylePage.getType().getSuffix()).append(".page").toString(); //$NON-NLS-1$
		try {
			if (styleProject.isWorkspaceProject()) {
				// getFile only builds a handle; whether the file exists is not checked here.
				IDE.openEditor(page, styleProject.getProject().getFile(path), StylePageEditor.class.getName());
			} else {
				IDE.openEditor(page, new TemplateEditorInput(new File(styleProject.getAbsolutePath(), path)),
						StylePageEditor.class.getName());
			}
		} catch (PartInitException e) {
			// The exception is logged under the styles plug-in id and not rethrown.
			WRUIStartupPlugin.logException(e, new StringBuilder("Unable to open the style page editor for the page: ") //$NON-NLS-1$
					.append(stylePage.getName()).toString(), "com.cyderex.ide.styles"); //$NON-NLS-1$
		}
	}
}
