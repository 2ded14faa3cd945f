/*
 * Editor context menu contributor that passes its workbench part to the parent and answers false
 * to isEnableOpenGenCodeMenu.
 */
package com.cyderex.ide.ui.editors;

import org.eclipse.ui.IWorkbenchPart;

public final class WebProjectEditorContextMenuContributor
		extends AbstractWREditorContextMenuContributor {

	public WebProjectEditorContextMenuContributor(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected boolean isEnableOpenGenCodeMenu() {
		return false;
	}

}
