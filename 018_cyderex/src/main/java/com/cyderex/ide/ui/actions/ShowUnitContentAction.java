/*
 * A check-box action that shows or hides unit contents by writing the "gr:showUnitContent"
 * attribute on the web project through an undoable SetAttributeCommand. init sets the check mark
 * from the stored attribute and registers the action as a command stack listener, so every later
 * stack change (including undo and redo) resets the check mark; dispose removes that listener
 * again. run issues a command only when the check mark and the stored value disagree. The action
 * is enabled only while the graphical viewer shows a site view, service view or module view.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.actions.MFWorkbenchPartAction;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import java.util.EventObject;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

public class ShowUnitContentAction extends MFWorkbenchPartAction implements
		CommandStackListener {
	/**
	 * It is read with an "@" prefix through valueOf and written bare through SetAttributeCommand.
	 */
	private static final String ATTR_NAME = "gr:showUnitContent";

	public ShowUnitContentAction(IWorkbenchPart part) {
		super(part, IAction.AS_CHECK_BOX);
	}

	@Override
	public void init() {
		setChecked(isShowContentUnit());
		getCommandStack().addCommandStackListener(this);
	}

	@Override
	public void run() {
		// When the check mark already matches the stored attribute, no command is pushed.
		if (isShowContentUnit() == isChecked())
			return;

		RootEditPart rootEditPart = (RootEditPart) getWorkbenchPart()
				.getAdapter(EditPart.class);
		IWebProject webProject = ((IWebMLElement) rootEditPart.getContents().getModel()).getWebProject();
		GraphicalViewer viewer = getWorkbenchPart()
				.getAdapter(GraphicalViewer.class);
		WebProjectEditor webProjectEditor = ((WebProjectEditor) getWorkbenchPart()
				.getAdapter(MFMultiEditor.class));
		// The value is stored as the string "true" or "false".
		SetAttributeCommand cmd = new SetAttributeCommand(webProject,
				ATTR_NAME, Boolean.toString(isChecked()), webProject
						.getModelId(), viewer);
		// For example, a checked box gives the undo label "Show Unit Contents".
		cmd.setLabel((isChecked() ? "Show" : "Hide") + " Unit Contents");
		cmd.setShowBusyIndicator(true);
		// The command runs on the WebProjectEditor's command stack, which makes the change
		// undoable.
		cmd.setEditor(webProjectEditor.getEditor(webProject));
		((CommandStack) webProjectEditor.getAdapter(CommandStack.class))
				.execute(cmd);
	}

	@Override
	protected boolean calculateEnabled() {
		try {
			// Any failure while reaching the model, such as a missing adapter, is caught and
			// leaves the action disabled.
			Object rootElem = getWorkbenchPart().getAdapter(
					GraphicalViewer.class).getContents().getModel();
			if (rootElem instanceof ISiteView || rootElem instanceof IServiceView
					|| rootElem instanceof IModuleView)
				return true;
		} catch (Throwable e) {
		}

		return false;
	}

	private boolean isShowContentUnit() {
		WebProjectEditor webProjectEditor = (WebProjectEditor) getWorkbenchPart()
				.getAdapter(MFMultiEditor.class);
		IMFRootElement webProject = webProjectEditor.getInputModel();

		// Only the exact string "true" counts as shown.
		return webProject.valueOf("@" + ATTR_NAME).equals("true");
	}

	public void commandStackChanged(EventObject event) {
		// This resync is what keeps the check mark right after undo or redo.
		setChecked(isShowContentUnit());
	}

	@Override
	public void dispose() {
		super.dispose();
		getCommandStack().removeCommandStackListener(this);
	}
}
