/*
 * Supplies AbstractStyleFileWizard with the file kind, suffix, folder and editor id for a layout
 * template, all derived from the two type fields set at construction.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.editors.LayoutTemplateEditor;
import com.cyderex.ide.units.core.IUnitType;

/**
 * Creates a layout template of one type in a workspace style: <name>.<suffix>.template at the
 * style's root, a unit layout in Units/<unit type>.
 */
public class LayoutTemplateWizard extends AbstractStyleFileWizard {

	private final IElementLayout.Type type;
	private final IUnitType unitType;

	public LayoutTemplateWizard(IElementLayout.Type type, IUnitType unitType) {
		this.type = type;
		this.unitType = unitType;
	}

	@Override
	String getFileKind() {
		return type.getLabel() + " Layout Template"; //$NON-NLS-1$
	}

	@Override
	String getFileSuffix() {
		// A type whose suffix is "x" gives ".x.template".
		return '.' + type.getSuffix() + ".template"; //$NON-NLS-1$
	}

	@Override
	String getFolderPath() {
		// A non-unit layout type, or a unit layout with a null unit type, yields null, so the file
		// lands at the style root.
		return type == IElementLayout.Type.UNIT && unitType != null ? "Units/" + unitType.getName() : null; //$NON-NLS-1$
	}

	@Override
	String getEditorId() {
		return LayoutTemplateEditor.class.getName();
	}
}
