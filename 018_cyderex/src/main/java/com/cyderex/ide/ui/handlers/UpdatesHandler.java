/*
 * Runs the update action from a command, but only while the active editor is a WebProjectEditor;
 * unlike the view wizard handlers, read-only editors are not excluded.
 */
package com.cyderex.ide.ui.handlers;

import com.cyderex.ide.ui.actions.UpdateCydeRexAction;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class UpdatesHandler extends AbstractHandler implements IHandler {
	public UpdatesHandler() { }
	
	/**
	 * the command has been executed, so extract the needed information
	 * from the application context.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = PlatformUI.getWorkbench().
		getActiveWorkbenchWindow();
		// A missing window or page fails the command with an ExecutionException, while a missing
		// editor just returns null.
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
		else if (editor instanceof WebProjectEditor) {
			UpdateCydeRexAction dialog = new UpdateCydeRexAction();
			// init must come before run so the action has its workbench window; run receives an
			// empty anonymous Action as its action argument.
			dialog.init(window);
			dialog.run(new Action() {});							
		}
		return null;
	}
}
