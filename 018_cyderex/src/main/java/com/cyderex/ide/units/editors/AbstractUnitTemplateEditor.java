package com.cyderex.ide.units.editors;

import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;

/**
 * The Template editor for Units
 */
public abstract class AbstractUnitTemplateEditor extends TemplateEditor {

	/**
	 * The configuration decides template type, prefixes and proposals.
	 */
	protected AbstractUnitTemplateEditor(AbstractUnitTemplateEditorConfiguration conf) {
		super(conf);
	}
	
}
