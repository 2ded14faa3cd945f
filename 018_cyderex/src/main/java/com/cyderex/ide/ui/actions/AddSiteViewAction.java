package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.wizards.NewSiteViewWizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Opens the new site view wizard. The id is the class name, so it differs from sibling web view
 * actions.
 */
public class AddSiteViewAction extends AbstractAddWebViewAction {

	public AddSiteViewAction(IWorkbenchPart part) {
		super(part);
		setId(getClass().getName());
		setText("Add Site View");
		setDescription("Add Site View");
		setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.ADD_SITE_VIEW_WIZ));
	}

	@Override
	public IWizard createWebViewWizard(WebProjectEditor editor) {
		return new NewSiteViewWizard(editor);
	}
}
