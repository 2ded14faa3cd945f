/*
 * Sets parameter visibility of every Task in the active BPM project to one target value, which the
 * subclass fixes through the constructor flag. run collects only the tasks whose current state
 * differs and applies them in a single command on the multi-editor's command stack, so undo
 * reverts them as one step.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.ui.commands.ShowHideAllActivityParametersCommand;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.MFWorkbenchPartAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

abstract class ShowHideActivityParametersAction extends MFWorkbenchPartAction {

	/**
	 * Target state: true shows parameters, false hides them.
	 */
	private boolean showFlag;

	public ShowHideActivityParametersAction(IWorkbenchPart part, boolean showFlag) {
		super(part);
		this.showFlag = showFlag;
	}

	public void run() {
		MFMultiEditor multiEditor = MFUIPlugin.getActiveMultiEditor();
		if (multiEditor == null)
			return;
		IBPMProject bpmProject = getBPMProject();
		List<IMFElement> activities = new ArrayList<IMFElement>();
		for (IMFElement elem: bpmProject.getElementsByQName("Task")) {
			// Only the exact string "true" counts as shown; a missing or any other value counts as
			// hidden.
			boolean isShown = "true".equals(elem.valueOf("@gr:showParameters"));
			if (isShown != showFlag)
				activities.add(elem);
		}
		// No command is executed when every task already has the target state, so no empty step
		// reaches the undo history.
		if (activities.isEmpty())
			return;
		ShowHideAllActivityParametersCommand cmd = new ShowHideAllActivityParametersCommand(bpmProject, activities, showFlag);
		cmd.setEditor(multiEditor.getEditor(bpmProject));
		((CommandStack) multiEditor.getAdapter(CommandStack.class)).execute(cmd);
	}

	/**
	 * Follows active multi-editor, then its active graph editor, then that editor's input element,
	 * and returns null at the first missing link.
	 */
	private static IBPMProject getBPMProject() {
		MFMultiEditor multiEditor = MFUIPlugin.getActiveMultiEditor();
		if (multiEditor == null)
			return null;
		MFGraphEditor graphEditor = multiEditor.getActiveGraphEditor();
		if (graphEditor == null)
			return null;
		IMFElement model = graphEditor.getGraphEditorInputElement();
		if (model instanceof IBPMProject)
			return (IBPMProject) model;
		return null;
	}

	protected boolean calculateEnabled() {
		if (getBPMProject() != null)
			return true;
		return false;
	}

}
