/*
 * Base for actions that open a wizard, built by the subclass, for adding a web view from the web
 * project editor that the workbench part adapts to. The action is enabled only when two things
 * hold: the selected model element is the web project or the web model, and the concrete class is
 * not listed in WebViewPaletteEditPartFactory.INVALID_CLASSES.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.editors.WebViewPaletteEditPartFactory;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractAddWebViewAction extends LazySelectionAction {

	public AbstractAddWebViewAction(IWorkbenchPart part) {
		super(part);
	}

	public void run() {
		WebProjectEditor webProjectEditor = getWebProjectEditor();
		// If no editor is found, or the editor does not adapt to a CommandStack, run returns
		// before any dialog is shown.
		if (webProjectEditor == null || webProjectEditor.getAdapter(CommandStack.class) == null) {
			return;
		}
		
		
		Shell shell = Workbenches.getActiveShell();
		IWizard wizard = createWebViewWizard(getWebProjectEditor());
		
        WizardDialog dialog = new WizardDialog(shell, wizard);
        dialog.create();
        // The dialog's return code is ignored, and nothing more happens here once it closes.
        dialog.open();
	}

	protected WebProjectEditor getWebProjectEditor() {
		return (WebProjectEditor) getWorkbenchPart().getAdapter(MFMultiEditor.class);
	}

	public abstract IWizard createWebViewWizard(WebProjectEditor webProjectEditor);
	
	protected final boolean calculateEnabled() {
		// The check uses the runtime subclass, so a concrete action can be switched off by listing
		// its class there.
		if (WebViewPaletteEditPartFactory.INVALID_CLASSES.contains(getClass())) {
			return false;
		}
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (!(model instanceof IWebProject || model instanceof IWebModel)) {
			return false;
		}
		return true;
	}
}
