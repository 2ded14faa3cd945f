/*
 * Wizard that adds one module view to the web project open in a WebProjectEditor. addPages builds
 * a single name page whose default number comes from the project's id provider. performFinish
 * turns that page's values into an AddModuleViewCommand and runs it on the editor's command stack.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddModuleViewCommand;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.wizard.Wizard;

public class NewModuleViewWizard extends Wizard {

	private NewModuleViewWizardPage mainPage;

	private WebProjectEditor webProjectEditor;


	public NewModuleViewWizard(WebProjectEditor webProjectEditor) {
		this.webProjectEditor = webProjectEditor;
		setWindowTitle("New Module View");
		setDefaultPageImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_MODULE_VIEW_WIZBAN));
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		super.addPages();
		IWebProject webProject = (IWebProject) webProjectEditor.getInputModel();
		this.mainPage = createNewModuleViewWizardPage(webProject);
		addPage(this.mainPage);
	}

	/**
	 * Asks the project's id provider for the first free IModuleView id and uses the second part of
	 * the pair, a number, as the page's default name suffix. Because it is static, it needs only
	 * the project, not an editor.
	 */
	public static final NewModuleViewWizardPage createNewModuleViewWizardPage(IWebProject webProject) {
		Pair<String, Integer> id = webProject.getRootElement().getIdProvider().getFirstFreeId(null, IModuleView.class, null, false);
		return new NewModuleViewWizardPage("NewModuleViewWizardPage", id.second);
	}

	/**
	 * (non-javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		IWebProject webProject = (IWebProject) webProjectEditor.getInputModel();
		IWebModel webModel = (IWebModel) webProject.selectSingleElement("WebModel");
		// The change runs through the editor's GEF command stack rather than editing the model
		// directly, so the addition joins the editor's undo history. Returning true closes the
		// wizard.
		AddModuleViewCommand cmd = new AddModuleViewCommand(webModel, this.mainPage.getValues(), this.webProjectEditor);
		((CommandStack) this.webProjectEditor.getAdapter(CommandStack.class)).execute(cmd);
		return true;
	}
}
