/*
 * Supplies AbstractStyleFileWizard with the kind, suffix and editor id of a style page built from
 * its page type. The null folder path keeps every page at the style root.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.editors.StylePageEditor;

/**
 * Creates a special page of one type at the root of a workspace style: <name>.<suffix>.page.
 */
public class StylePageWizard extends AbstractStyleFileWizard {

	private final IStylePage.Type type;

	public StylePageWizard(IStylePage.Type type) {
		this.type = type;
	}

	@Override
	String getFileKind() {
		return type.getLabel() + " Page"; //$NON-NLS-1$
	}

	@Override
	String getFileSuffix() {
		// A type whose suffix is "x" gives ".x.page".
		return '.' + type.getSuffix() + ".page"; //$NON-NLS-1$
	}

	@Override
	String getFolderPath() {
		return null;
	}

	@Override
	String getEditorId() {
		return StylePageEditor.class.getName();
	}
}
