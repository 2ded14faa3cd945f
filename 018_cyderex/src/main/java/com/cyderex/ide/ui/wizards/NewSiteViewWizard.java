/*
 * Creates a site view in the project open in a WebProjectEditor. addPages asks the project's id
 * provider for the first free site view id and passes its number to the page for the default name.
 * performFinish finds the WebModel element and builds an AddSiteViewCommand from the page values.
 * It runs the command on the editor's CommandStack adapter, so it becomes part of the editor's
 * undo history.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddSiteViewCommand;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.wizard.Wizard;

/**
 * A simple wizard for creating a new site view.
 */
public class NewSiteViewWizard extends Wizard {
	
	private NewSiteViewWizardPage mainPage;
	private WebProjectEditor webProjectEditor;
	
	public NewSiteViewWizard(WebProjectEditor webProjectEditor) {
		this.webProjectEditor = webProjectEditor;
		setWindowTitle("New Site View");
		setDefaultPageImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_SITE_VIEW_WIZBAN));
	}

	@Override
	public void addPages() {
		super.addPages();
		IWebProject webProject = (IWebProject) webProjectEditor.getInputModel();
		// The free id comes from the project's own id provider, where the service view wizard uses
		// the root element's.
		Pair<String, Integer> id = webProject.getIdProvider().getFirstFreeId(
				null, ISiteView.class, null, false);
		// Only the numeric part of the free id reaches the page.
		mainPage = new NewSiteViewWizardPage("NewSiteViewWizardPage", id.second);
		addPage(mainPage);
	}
	
	public boolean performFinish() {
		IWebProject webProject = (IWebProject) webProjectEditor.getInputModel();
		// Cast without a check, so the project must hold a WebModel element.
		IWebModel webModel = (IWebModel) webProject.selectSingleElement("WebModel");
		AddSiteViewCommand cmd = new AddSiteViewCommand(webModel, mainPage.getValues(), webProjectEditor);
		((CommandStack) webProjectEditor.getAdapter(CommandStack.class)).execute(cmd);
		// Success is always reported, closing the wizard whatever the command did.
		return true;
	}
}
