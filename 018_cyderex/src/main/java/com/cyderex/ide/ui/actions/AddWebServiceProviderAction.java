package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.ui.commands.AddGenericElementCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This action is used to add a web service provider to the service data providers.
 * 
 * 
 */
public class AddWebServiceProviderAction extends LazySelectionAction {
	/**
	 * Constructs the AddWebServiceProviderAction
	 * 
	 * @param part
	 *            the target {@link IWorkbenchPart} for the action.
	 */
	public AddWebServiceProviderAction(IWorkbenchPart part) {
		super(part);
	}

	protected final boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		// instanceof is false for null, so an empty selection disables the action.
		return model instanceof IServiceDataProviders;
	}

	@SuppressWarnings("unchecked")
	public void run() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		// Returns quietly when the selection yields no model element.
		if (model == null)
			return;
		// The new provider is created as a child of the selected service data providers element.
		AddGenericElementCommand cmd = new AddGenericElementCommand(model, IWebServiceProvider.class);
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}
}
