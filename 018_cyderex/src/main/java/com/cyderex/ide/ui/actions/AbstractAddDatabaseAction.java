/*
 * Base for actions that add a database to the data model of the web project that owns the selected
 * element. The database is added by running an AddDatabaseCommand on the workbench part's command
 * stack. The constructor flag decides which selection enables the action: the service data
 * providers node in the project outline, or a data model anywhere else.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.AddDatabaseCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Abstract super class of actions that add a new database in the current data model
 *
 */
@SuppressWarnings("nls")
public abstract class AbstractAddDatabaseAction
		extends
			LazySelectionAction {

	private boolean inWebProjectOutline;
	
	public AbstractAddDatabaseAction(IWorkbenchPart part, boolean inWebProjectOutline) {
		super(part);
		this.inWebProjectOutline = inWebProjectOutline;
	}

	protected final boolean calculateEnabled() {
		// getModelElement resolves the selection to its model element. Both branches test the
		// result with instanceof, so a null result disables the action.
		IMFElement selectedElement = SelectionHelper.getModelElement(getSelection(), true);
		if (inWebProjectOutline) {
			return selectedElement instanceof IServiceDataProviders;
		}
		return selectedElement instanceof IDataModel;
	}

	public void run() {
		IMFElement selectedElement = SelectionHelper.getModelElement(getSelection(), true);
		// Both kinds of selection lead to the same data model, reached through the root web
		// project, whichever element was selected.
		IDataModel dataModel = ((IWebProject) selectedElement.getRootElement()).getDataModel();
		AddDatabaseCommand cmd = new AddDatabaseCommand(dataModel);
		// The workbench part is cast to MFGraphEditor, so this action only works on parts of that
		// type.
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class)
				.execute(cmd);
	}
}
