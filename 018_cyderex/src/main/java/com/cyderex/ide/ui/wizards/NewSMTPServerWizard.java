/*
 * Adds an SMTP server element to a web project through a single wizard page. The constructor takes
 * the project as given, or, if it is null, from the editor that the workbench part adapts to.
 * addPages asks the id provider for the first free SMTP server id among the ids of the service
 * data providers, and hands the numeric part to the page as the default name suffix. performFinish
 * turns the page values into an AddSMTPServerCommand and runs it on the project's edit-domain
 * command stack. It then keeps the new element id, which getCreatedNewId reports afterwards.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddSMTPServerCommand;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbenchPart;

public class NewSMTPServerWizard extends Wizard {

	private NewSMTPServerWizardPage mainPage;
	private IWebProject webProject;
	private IWorkbenchPart part;
	private String createdNewId;
	private final boolean selectWhenExecution;
	
	public NewSMTPServerWizard(IWorkbenchPart part, IWebProject webProject, boolean selectWhenExecution) {
		this.part = part;
		this.selectWhenExecution = selectWhenExecution;
		if (webProject==null) {
			// Precondition when no project is passed: part must adapt MFMultiEditor to a
			// WebProjectEditor whose input model is an IWebProject, otherwise this cast or
			// dereference throws.
			this.webProject = (IWebProject)((WebProjectEditor) part.getAdapter(MFMultiEditor.class)).getInputModel();
		}
		else {			
			this.webProject = webProject;
		}
		setWindowTitle("New SMTP Server");
		setDefaultPageImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_SMTP_SERVER_WIZBAN));
	}

	@Override
	public void addPages() {
		// Cleared each time pages are built so getCreatedNewId returns null until a finish has
		// run.
		createdNewId = null;
		super.addPages();
		// The first value of the Pair is not used; only the numeric part (second) feeds the page's
		// default name.
		Pair<String, Integer> id = webProject.getRootElement().getIdProvider().getFirstFreeId(
				webProject.getServiceDataProviders().valueOf("@id"), ISMTPServer.class, null, false);		
		mainPage = new NewSMTPServerWizardPage("NewSMTPServerWizardPage", id.second);
		addPage(mainPage);
	}
	
	public boolean performFinish() {
		createdNewId = null;				
		// getValues reads the page widgets, so the page's controls must already exist.
		AddSMTPServerCommand cmd = new AddSMTPServerCommand(webProject.getServiceDataProviders(), mainPage.getValues(), selectWhenExecution);
		cmd.setEditor(part.getAdapter(MFGraphEditor.class));
		MFUIPlugin.getDefault().getEditDomain(webProject).getCommandStack().execute(cmd);
		// Read only after execute, because the command produces the new element id when it runs.
		createdNewId = cmd.getNewElemId();
		return true;
	}
	
	public String getCreatedNewId() {
		return createdNewId;
	}
	
}
