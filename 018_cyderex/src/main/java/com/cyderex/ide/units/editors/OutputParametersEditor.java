/*
 * Template editor for a unit's output parameters: its configuration gives the "Output" prefix and
 * treats "OutputParameter" as the only runtime tag prefix. openTemplate opens a file from disk
 * here and logs a failure instead of throwing it.
 */
package com.cyderex.ide.units.editors;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/**
 * The Template editor for Output parameters
 */
public class OutputParametersEditor extends AbstractUnitTemplateEditor {

	public OutputParametersEditor() {
		super(new AbstractUnitTemplateEditorConfiguration() {
			@Override
			protected String getConfigurationPrefix() {
				return "Output";
			}
			public Set<String> getRuntimeTagPrefixes() {
				return Collections.singleton("OutputParameter");
			}
		});
	}
	
	public static void openTemplate(File file, IWorkbenchPage page) {
		try {
			// The editor id passed is the class name, so the editor has to be registered under
			// that id.
			IDE.openEditor(page, new UnitTemplateEditorInput(file),
					OutputParametersEditor.class.getName());
		} catch (PartInitException e) {
			WRUIStartupPlugin.logException(e,
					new StringBuilder(
							"Unable to open the output parameters editor for the template: ")
							.append(file.getName()).toString(),
					"com.cyderex.ide.units");
		}
	}
}
