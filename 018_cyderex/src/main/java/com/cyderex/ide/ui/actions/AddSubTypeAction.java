package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.ui.commands.AddSubTypeCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action that adds a sub-type to a data model
 */
public class AddSubTypeAction extends LazySelectionAction {

	/**
	 * Constructs a new {@code AddSubTypeAction} action.
	 * 
	 * @param part - The action work bench part
	 */
	public AddSubTypeAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected final boolean calculateEnabled() {
		IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
		// Enabled only when the selection resolves to a data model, which the cast in run relies
		// on.
		return element instanceof IDataModel;
	}

	@Override
	public void run() {
		IDataModel dataModel = (IDataModel)SelectionHelper.getModelElement(getSelection(), true);
		AddSubTypeCommand cmd = new AddSubTypeCommand(dataModel);
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}
}
