package com.cyderex.ide.ui.handlers;

import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.wizards.NewModuleViewWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Handler that opens the module view wizard, but only when the active editor is a WebProjectEditor
 * that can edit its model; with any other editor, or a read-only one (such as the placeholder of a
 * model that could not be opened), it does nothing.
 */
public class NewModuleViewWizardHandler extends AbstractHandler implements IHandler {
	public NewModuleViewWizardHandler() { }
	
	/**
	 * the command has been executed, so extract the needed information
	 * from the application context.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = PlatformUI.getWorkbench().
		getActiveWorkbenchWindow();
		// A missing window or page is reported as an ExecutionException, while a missing editor
		// just returns null.
		if (window == null) {
			throw new ExecutionException("no active workbench window");
		}
		IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			throw new ExecutionException("no active workbench window page");
		}
		IEditorPart editor = page.getActiveEditor();
		if (editor == null) {
			return null;
		}
		else if (editor instanceof WebProjectEditor && !((WebProjectEditor) editor).isReadOnlyEditor()) {
			WebProjectEditor wpe = (WebProjectEditor) editor;
			NewModuleViewWizard wizard = new NewModuleViewWizard(wpe);
			WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
			dialog.create();
			// The return code of open() is ignored and null is returned either way.
			dialog.open();				
		}
		return null;
	}
}
