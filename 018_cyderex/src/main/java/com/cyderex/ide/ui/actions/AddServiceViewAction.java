package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.wizards.NewServiceViewWizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Opens the new service view wizard. The id is the class name, so it differs from sibling web view
 * actions.
 */
public class AddServiceViewAction extends AbstractAddWebViewAction {
	public AddServiceViewAction(IWorkbenchPart part) {
		super(part);
		setId(getClass().getName());
		setText("Add Service View");
		setDescription("Add Service View");
		setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.ADD_SERVICE_VIEW_WIZ));
	}

	@Override
	public IWizard createWebViewWizard(WebProjectEditor editor) {
		return new NewServiceViewWizard(editor);
	}
}
