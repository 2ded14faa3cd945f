/*
 * Template editor that takes its template type from the input file's name, plus two entry points
 * that open a layout in it. A workspace layout opens its IFile. An installed-style layout opens
 * through a TemplateEditorInput built from its File. Failures to open are logged under the styles
 * plug-in id and not thrown.
 */
package com.cyderex.ide.styles.editors;

import java.io.File;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.editors.script.AnyPathPredicate;
import com.cyderex.commons.mf.ui.editors.script.DefaultTemplateEditorConfiguration;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditorInput;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.styles.core.IElementLayout;

/**
 * The template editor of the layouts of a style (<name>.<layout type>.template): the template type
 * is the layout type's suffix. Templates of an installed style open read-only.
 */
public class LayoutTemplateEditor extends TemplateEditor {

	public LayoutTemplateEditor() {
		// One configuration serves every input path.
		registerConfiguration(new AnyPathPredicate(), new DefaultTemplateEditorConfiguration<String>() {
			@Override
			public String getTemplateType(IEditorInput input) {
				// A null input gives no template type.
				return input == null ? null : getFileSubExtension(input.getName());
			}
		});
	}

	/** Opens a layout template of the file system (an installed style) read-only. */
	public static void openTemplate(File file, IWorkbenchPage page) {
		try {
			IDE.openEditor(page, new TemplateEditorInput(file), LayoutTemplateEditor.class.getName());
		} catch (PartInitException e) {
			WRUIStartupPlugin.logException(e, new StringBuilder("Unable to open the layout editor for the template: ") //$NON-NLS-1$
					.append(file.getName()).toString(), "com.cyderex.ide.styles"); //$NON-NLS-1$
		}
	}

	/** Opens a layout in the active page: its workspace file, or its file in an installed style. */
	public static void openTemplate(IElementLayout layout) {
		IWorkbenchPage page = Workbenches.getActivePage();
		// A null workspace file marks an installed style, whose template is opened from its
		// file-system path.
		if (layout.getWorkspaceFile() == null) {
			openTemplate(layout.getFileSystemFile(), page);
			return;
		}
		try {
			// The editor id passed is this class's fully qualified name.
			IDE.openEditor(page, layout.getWorkspaceFile(), LayoutTemplateEditor.class.getName());
		} catch (PartInitException e) {
			// The exception is logged and not rethrown, so the caller gets no sign that opening
			// failed.
			WRUIStartupPlugin.logException(e, new StringBuilder("Unable to open the layout editor for the template: ") //$NON-NLS-1$
					.append(layout.getName()).toString(), "com.cyderex.ide.styles"); //$NON-NLS-1$
		}
	}
}
