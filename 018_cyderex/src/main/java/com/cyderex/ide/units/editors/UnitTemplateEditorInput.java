/*
 * Editor input for a template file on disk that picks its icon by exact file name: the Input,
 * Output and Logic templates each get their own image, and any other file gets the superclass
 * image.
 */
package com.cyderex.ide.units.editors;

import com.cyderex.commons.mf.ui.editors.script.TemplateEditorInput;
import com.cyderex.ide.units.UnitsImages;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * An input for the unit template editors
 */
public class UnitTemplateEditorInput extends TemplateEditorInput {
	public UnitTemplateEditorInput(File file) {
		super(file);
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		// The comparison is case-sensitive and uses the bare name, so "input.template" falls
		// through to the default image.
		if (file.getName().equals("Input.template")) {
			return UnitsImages.getDescriptor(UnitsImages.Key.INPUT_PARAMS);
		} else if (file.getName().equals("Output.template")) {
			return UnitsImages.getDescriptor(UnitsImages.Key.OUTPUT_PARAMS);
		} else if (file.getName().equals("Logic.template")) {
			return UnitsImages.getDescriptor(UnitsImages.Key.LOGIC);
		} else {
			return super.getImageDescriptor();
		}
	}
}
