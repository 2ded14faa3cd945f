package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.ui.commands.AddSMTPServerConfigurationCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action that adds a SMTP Server configuration
 *
 */
public class AddSMTPServerConfigurationAction extends LazySelectionAction {

	/**
	 * Constructs a new {@code AddSMTPServerConfigurationAction} action.
	 * 
	 * @param part - The action work bench part
	 */
	public AddSMTPServerConfigurationAction(IWorkbenchPart part) {
		// Enablement and run resolve the selection the same way, so run acts on the element that
		// enabled the action.
		super(part);
	}

	@Override
	protected final boolean calculateEnabled() {
		IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
		return element instanceof IDeploymentConfiguration;
	}

	@Override
	public void run() {
		IDeploymentConfiguration conf = (IDeploymentConfiguration)SelectionHelper.getModelElement(getSelection(), true);
		// A null element leaves the model unchanged. Otherwise the cast above relies on
		// calculateEnabled having accepted the selection.
		if(conf != null) {
			AddSMTPServerConfigurationCommand cmd = new AddSMTPServerConfigurationCommand(conf);
			// The workbench part is cast to MFGraphEditor, so this action must only be contributed
			// to such editors.
			cmd.setEditor((MFGraphEditor) getWorkbenchPart());
			getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);			
		}
	}
}
