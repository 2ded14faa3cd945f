/*
 * Creates a service view in the project open in a WebProjectEditor. addPages asks the root
 * element's id provider for the first free service view id and passes its number to the page for
 * the default name. performFinish finds the project's WebModel element and builds an
 * AddServiceViewCommand from the page values. It runs the command on the editor's CommandStack
 * adapter so it can be undone.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddServiceViewCommand;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.wizard.Wizard;

/**
 * A simple wizard for creating a new service view.
 */
public class NewServiceViewWizard extends Wizard {
	
	private NewServiceViewWizardPage mainPage;
	private WebProjectEditor webProjectEditor;
	
	public NewServiceViewWizard(WebProjectEditor webProjectEditor) {
		this.webProjectEditor = webProjectEditor;
		setWindowTitle("New Service View");
		setDefaultPageImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_SERVICE_VIEW_WIZBAN));
	}

	@Override
	public void addPages() {
		super.addPages();
		// The editor's input model must be an IWebProject for this cast.
		IWebProject webProject = (IWebProject) webProjectEditor.getInputModel();
		Pair<String, Integer> id = webProject.getRootElement().getIdProvider().getFirstFreeId(
				null, IServiceView.class, null, false);
		// Only the numeric part of the free id is used, as the suffix of the default name.
		mainPage = new NewServiceViewWizardPage("NewServiceViewWizardPage", id.second);
		addPage(mainPage);
	}
	
	public boolean performFinish() {
		IWebProject webProject = (IWebProject) webProjectEditor.getInputModel();
		// The project must contain a WebModel element; the result is cast without a check.
		IWebModel webModel = (IWebModel) webProject.selectSingleElement("WebModel");
		AddServiceViewCommand cmd = new AddServiceViewCommand(webModel, mainPage.getValues(), webProjectEditor);
		((CommandStack) webProjectEditor.getAdapter(CommandStack.class)).execute(cmd);
		// Always reports success, so the wizard closes even if the command did nothing.
		return true;
	}
}
