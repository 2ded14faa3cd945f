/*
 * Edits the parameters of the process owning the single selected edit part. If the process has no
 * Parameters element yet, one is added through a command first. The dialog's results are then
 * wrapped in an EditProcessParametersCommand and run on the process's edit domain stack.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.bpm.ui.commands.AddParametersCommand;
import com.cyderex.bpm.ui.commands.EditProcessParametersCommand;
import com.cyderex.bpm.ui.dialogs.EditProcessParametersDialog;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Shell;

public class EditProcessParametersAction extends PluginSelectionAction {

	/**
	 * When true, no process is ever resolved, which keeps the action disabled.
	 */
	private boolean DISABLE = false; 
	
	public String getModelId() {
		return "bpm";
	}

	public void run() {
		IProcess process = getSelectedProcess();
		if (process == null) {
			return;
		}
		
		// The Parameters element is added before the dialog opens, so cancelling the dialog does
		// not remove it.
		IParameters parameters = ensureParametersAdded(process);
		if(parameters == null) 
			return;
		
		Shell shell = MFUIPlugin.getActiveWorkbenchShell();

		EditProcessParametersDialog dialog = new EditProcessParametersDialog(shell, process);
		if (dialog.open() == EditProcessParametersDialog.OK) {
			Object[] res = dialog.getResult();
			if (res == null)
				return;

			List<AbstractEditChildrenCommand.EditMFChildInfo> editChildInfoList = new ArrayList<AbstractEditChildrenCommand.EditMFChildInfo>();
			// Every dialog result is cast to an edit-child info. A result of any other type throws
			// ClassCastException.
			for (Object obj : res) 
				editChildInfoList.add((AbstractEditChildrenCommand.EditMFChildInfo) obj);

			AbstractMFCommand cmd = new EditProcessParametersCommand(parameters, editChildInfoList);
			MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(process);
			// Without an edit domain, the edits the user made are not applied.
			if (editDomain != null)
				editDomain.getCommandStack().execute(cmd);
		}				
	}	 

	protected boolean calculateEnabled() {
		IProcess process = getSelectedProcess();
		if(process == null) {
			return false;
		}
		
		return true;
	}

	/**
	 * Exactly one selected edit part is required. Its model is either the process itself or an
	 * element whose owning process is looked up.
	 */
	private IProcess getSelectedProcess() {
		if(DISABLE) 
			return null;
		
		List<?> selection = getSelectedObjects();
		if (selection.isEmpty() || selection.size() > 1 || !(selection.get(0) instanceof EditPart)) 
			return null;
		
		Object element = ((EditPart) selection.get(0)).getModel();
		if (element instanceof IProcess)
			return (IProcess) element;
		
		return element instanceof IMFElement ? BPMHelper.getOwnerProcess((IMFElement) element) : null;
	}

	/**
	 * Returns the existing Parameters element or one created through the command stack. It returns
	 * null for a null process or a process with no root element.
	 */
	public final static IParameters ensureParametersAdded(IProcess process){
		if (process != null && process.getRootElement() != null) {
			IParameters parameters = process.getParameters();
			if(parameters == null){
				AddParametersCommand cmd = new AddParametersCommand("bpm");
				cmd.setSelection(Collections.singletonList(process));
				MFEditDomain domain = MFUIPlugin.getDefault().getEditDomain(process);
				CommandStack commandStack = domain.getCommandStack();
				commandStack.execute(cmd);
				parameters = process.getParameters();
			}
			return parameters;
		}
		
		return null;
	}
}
