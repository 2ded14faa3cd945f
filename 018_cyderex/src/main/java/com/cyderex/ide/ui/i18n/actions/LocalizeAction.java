/*
 * Opens a localisation dialog for the selected model element and applies the edited i18n data as a
 * command on the part's command stack, so cancelling changes nothing.
 */
package com.cyderex.ide.ui.i18n.actions;

import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.i18n.commands.UpdateI18NCommand;
import com.cyderex.ide.ui.i18n.dialogs.LocalizeDialog;
import com.cyderex.ide.ui.i18n.model.I18NInfo;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class LocalizeAction extends LazySelectionAction {

	public LocalizeAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Enabled whenever the selection resolves to a model element, using the same lookup as run.
	 */
	protected final boolean calculateEnabled() {
		if (SelectionHelper.getModelElement(getSelection(), true) != null) {
			return true;
		}
		return false;
	}

	public void run() {
		IWebMLElement elem = (IWebMLElement) SelectionHelper.getModelElement(getSelection(), true);
		CommandStack cmdStack = getWorkbenchPart().getAdapter(CommandStack.class);
		localizeElement(elem, cmdStack);
	}

	/**
	 * Shared entry point that works without an action instance; it returns without effect when the
	 * element, the command stack or the display is missing, or when the display is disposed.
	 */
	public final static void localizeElement(IWebMLElement elem, CommandStack cmdStack) {
		if (elem == null || cmdStack == null) {
			return;
		}
		Display display = PlatformUI.getWorkbench().getDisplay();
		if (display == null || display.isDisposed()) {
			return;
		}
		// The dialog edits a fresh I18NInfo built from the element's project, and the edits reach
		// the project only through UpdateI18NCommand, and only when that command can execute.
		I18NInfo newI18N = new I18NInfo(elem.getWebProject());
		LocalizeDialog dialog = new LocalizeDialog(newI18N, elem, display.getActiveShell());
		if (dialog.open() == IDialogConstants.OK_ID) {
			UpdateI18NCommand cmd = new UpdateI18NCommand(elem.getWebProject(), newI18N);
			if (cmd.canExecute()) {
				cmdStack.execute(cmd);
			}
		}
	}
}
