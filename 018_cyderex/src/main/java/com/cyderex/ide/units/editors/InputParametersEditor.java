/*
 * Template editor for a unit's input parameters: its configuration gives the "Input" prefix and
 * treats "InputParameter" as the only runtime tag prefix. openTemplate opens a file from disk in
 * this editor and logs a failure instead of throwing it.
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
 * The Template editor for Input parameters
 */
public class InputParametersEditor extends AbstractUnitTemplateEditor {

	public InputParametersEditor() {
		super(new AbstractUnitTemplateEditorConfiguration() {
			@Override
			protected String getConfigurationPrefix() {
				return "Input";
			}
			public Set<String> getRuntimeTagPrefixes() {
				return Collections.singleton("InputParameter");
			}
		});
	}
	
	public static void openTemplate(File file, IWorkbenchPage page) {
		try {
			// The editor id passed is the class name, so the editor has to be registered under
			// that id.
			IDE.openEditor(page, new UnitTemplateEditorInput(file),
					InputParametersEditor.class.getName());
		} catch (PartInitException e) {
			WRUIStartupPlugin.logException(e,
					new StringBuilder(
							"Unable to open the input parameters editor for the template: ")
							.append(file.getName()).toString(),
					"com.cyderex.ide.units");
		}
	}
}
