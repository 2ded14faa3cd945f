/*
 * Base for the unit template editors: each subclass passes one configuration, which the
 * constructor registers with an AnyPathPredicate.
 */
package com.cyderex.ide.units.editors;

import com.cyderex.commons.mf.ui.editors.script.AnyPathPredicate;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;

/**
 * The Template editor for Units
 */
public abstract class AbstractUnitTemplateEditor extends TemplateEditor {

	protected AbstractUnitTemplateEditor(AbstractUnitTemplateEditorConfiguration conf) {
		registerConfiguration(new AnyPathPredicate(), conf);
	}
	
}
